import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play engine (Actor, TileMap, BoxSet) on the real stage data, and the stage select and play
 * run by GameMIDlet in the emulator.
 */
public class PlayTest {
    private static final int LEFT = -3, RIGHT = -4, UP = -1, FIRE = 53, SELECT = -20;
    private static EmulatorHarness phone;

    @BeforeClass
    public static void boot() {
        phone = EmulatorHarness.start(GameMIDlet.class);
        assertTrue(waitScreen(OptionsScreen.class, -1));
    }

    /** Back to the idle main menu, so that no screen loads paks while a test reads them. */
    @After
    public void backToMenu() {
        if (!(EmulatorHarness.screen() instanceof OptionsScreen)) {
            GameCanvas.openScreen(2);
            assertTrue(waitScreen(OptionsScreen.class, -1));
        }
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }


    /** Waits for that screen in that state (-1: any) with no loading or transition running. */
    private static boolean waitScreen(Class<?> type, int state) {
        return EmulatorHarness.waitFor(() -> type.isInstance(EmulatorHarness.screen()) && !GameCanvas.loading
                && GameCanvas.transitionState == 0 && (state < 0 || GameCanvas.screenParam == state), 15000);
    }

    /** Holds a key for a few frames, as GameCanvas reads held keys once a frame. */
    private static void hold(int key, int ms) throws InterruptedException {
        phone.press(key);
        Thread.sleep(ms);
        phone.release(key);
        Thread.sleep(70);
    }

    /** Holds a key until the condition holds (at most 3 s); returns whether it did. */
    private static boolean holdUntil(int key, BooleanSupplier condition) {
        phone.press(key);
        boolean met = EmulatorHarness.waitFor(condition, 3000);
        phone.release(key);
        return met;
    }

    /** A stage of templates and stage id's map, loaded as GameCanvas2 does. */
    private static TileMap stage(int id) {
        TileMap stage = new TileMap();
        stage.loadCommands(id, 0, 100);
        return stage;
    }

    /** A copy of template type standing on the bottom of tile column, row. */
    private static Actor at(TileMap stage, int type, int column, int row) {
        Actor actor = stage.templates[type].copy();
        actor.setPos(column * 16 + 8, row * 16 + 15);
        return actor;
    }

    /** Level 1 in play (state 1) with its player standing, from wherever the game is. */
    private static GameCanvas2 playLevel1() throws InterruptedException {
        GameCanvas.setProgressInt(0, 0);
        GameCanvas.saveRecord(1);
        GameCanvas.openScreen(6);
        assertTrue(waitScreen(GameCanvas2.class, -1));
        // The dialog (state 4) pages on keys, then the banner (state 7) waits for one.
        for (int i = 0; i < 60 && GameCanvas.screenParam != 1; i++) {
            hold(SELECT, 70);
        }
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        assertEquals(1, GameCanvas.screenParam);
        assertTrue(EmulatorHarness.waitFor(() -> game.player.action == 0, 3000));
        return game;
    }

    @Test
    public void framesStepHoldAndLoop() {
        Actor actor = new Actor();
        actor.frames = new short[][] { { 0, 1, 2 } };
        assertFalse(actor.nextFrame());
        assertFalse(actor.nextFrame());
        assertTrue(actor.nextFrame());
        assertEquals(2, actor.frame);
        actor.loopFrame();
        assertEquals(0, actor.frame);
        actor.setAction(0, 1);
        actor.holdFrame();
        actor.holdFrame();
        assertEquals(2, actor.frame);
    }

    @Test
    public void tilesGiveContactBits() {
        TileMap stage = stage(3);
        Actor player = at(stage, 0, 6, 18);
        player.velY = 96;
        assertEquals(0x1, stage.move(player, null, false) & 0x39);
        assertEquals(303, player.posY);
        assertEquals(0, player.velY);
        // Row 17 is a floor tile: landed on from above, jumped through from below.
        Actor onLedge = at(stage, 0, 3, 16);
        onLedge.velY = 96;
        assertEquals(0x8, stage.move(onLedge, null, false));
        player.velY = -704;
        assertEquals(0, stage.move(player, null, false));
        // The solid tiles at both ends of row 18 block at the sides (0x6).
        Actor left = at(stage, 0, 1, 18), right = at(stage, 0, 13, 18);
        left.velX = -384;
        right.velX = 384;
        assertEquals(0x2, stage.move(left, null, false) & 0x6);
        assertEquals(0x4, stage.move(right, null, false) & 0x6);
        assertEquals(16 + 6, left.posX);
    }

    @Test
    public void hitsHonourBoxKindsAndVisibility() {
        TileMap stage = stage(1);
        Actor player = at(stage, 0, 7, 18), enemy = at(stage, 7, 7, 18), zone = at(stage, 3, 7, 18);
        Actor[] group = { enemy, zone, player };
        // Box 1 of an enemy takes part in hits (kind 2), a trigger zone's does not (kind 0).
        assertEquals(1, stage.findHits(player, 2, group, 1, -1, true, true).length);
        assertEquals(2, stage.findHits(player, 2, group, 1, -1, true, false).length);
        zone.visible = false;
        assertEquals(0, stage.findHits(player, 2, group, 1, -1, false, false)[0]);
        assertEquals(1, stage.findHits(player, 2, group, 1, -1, false, false).length);
        enemy.setPos(7 * 16 + 40, enemy.posY);
        assertFalse(TileMap.overlaps(player, 0, enemy, 0, true));
        // Facing left mirrors the boxes round posX.
        int front = player.box.offsetX(2) + player.box.width(2);
        player.turn(2);
        assertEquals(6, player.facing);
        assertEquals(-front, player.box.offsetX(2));
    }

    @Test
    public void commandsSpawnOnce() {
        TileMap stage = new TileMap();
        short[][] list = stage.loadCommands(1, 0, 100);
        stage.prepare(list, 2);
        assertEquals(list.length, stage.commandsIn(0, 0, stage.mapWidth, stage.mapHeight).length);
        assertEquals(0, stage.commandsIn(0, 0, stage.mapWidth, stage.mapHeight).length);
        stage.prepare(list, 2);
        short[][] floor = stage.commandsIn(0, 18 * 16, stage.mapWidth, 16);
        assertTrue(floor.length > 0);
        for (int i = 0; i < floor.length; i++) {
            assertEquals(18, floor[i][2]);
        }
    }

    @Test
    public void stageSelectMovesAndEntersAStage() throws InterruptedException {
        GameCanvas.openScreen(10);
        assertTrue(waitScreen(GameScreen2.class, 1));
        GameScreen2 select = (GameScreen2) EmulatorHarness.screen();
        assertEquals(0, select.selectedIndex);
        // Stage 2 is not reached yet: the locked move (9) ends on the locked view (3).
        assertTrue(holdUntil(RIGHT, () -> select.selectedIndex == 1));
        assertTrue(EmulatorHarness.waitFor(() -> select.boardPanel.action == 3, 2000));
        assertTrue(holdUntil(LEFT, () -> select.selectedIndex == 0));
        assertTrue(EmulatorHarness.waitFor(() -> select.topPanel.action == 0, 2000));
        assertTrue(holdUntil(SELECT, () -> EmulatorHarness.screen() instanceof GameCanvas2));
        assertTrue(waitScreen(GameCanvas2.class, -1));
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        assertEquals(0, game.player.type);
        assertTrue(game.stage.groups[5].length >= 3);
    }

    @Test
    public void playerStandsWalksAndJumps() throws InterruptedException {
        GameCanvas2 game = playLevel1();
        Actor player = game.player;
        assertEquals(18 * 16 + 15, player.posY);
        assertTrue(EmulatorHarness.waitFor(() -> player.action == 0 && player.frame == 1, 2000)); // the stand animation runs
        int x = player.posX;
        assertTrue(holdUntil(RIGHT, () -> player.posX > x + 10));
        assertEquals(2, player.facing);
        assertTrue(holdUntil(UP, () -> player.posY < 18 * 16 + 15 - 10));
        assertTrue(EmulatorHarness.waitFor(() -> player.action == 0, 2000));
    }

    @Test
    public void snowShotSnowsAnEnemyUp() throws InterruptedException {
        GameCanvas2 game = playLevel1();
        Actor enemy = game.stage.templates[7].copy();
        enemy.setPos(game.player.posX + 48, game.player.posY);
        enemy.turn(2);
        game.stage.groups[5] = new Actor[] { enemy };
        assertTrue(holdUntil(FIRE, () -> enemy.action >= 10 && enemy.action <= 13));
        assertTrue(enemy.flags[3] > 0);
    }
}
