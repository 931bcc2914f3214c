import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The flow around play on one phone, in test-name order: story, dialog, pause, in-game menu, game
 * over, level, stage and game ends, progress after a restart. To get there sooner a test sets the
 * game's fields (lives, score, level step, a boss) while the game is paused by its back key; the
 * game's own code runs the flow.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    private static final int UP = -1, LEFT = -3, RIGHT = -5, SELECT = -20, BACK = -21;
    private static EmulatorHarness phone;
    /** Progress slots 0, 2 and 3 as the end of the game saved them. */
    private static int[] saved;

    @BeforeClass
    public static void startPhone() {
        phone = EmulatorHarness.start(GameMIDlet.class);
        expect(OptionsScreen.class, 0);
    }

    @AfterClass
    public static void stopPhone() {
        phone.stop();
    }

    /** Reads a field of o (static when o is a class), after setting it when a value is given. */
    private static Object field(Object o, String name, Object... value) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            if (value.length > 0) {
                f.set(o instanceof Class ? null : o, value[0]);
            }
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }



    private static boolean until(BooleanSupplier condition) {
        return EmulatorHarness.waitFor(condition, 30000);
    }

    /** Waits for that screen in that state, with no transition or loading running. */
    private static void expect(Class<?> type, int state) {
        assertTrue(type.getName() + " " + state, until(() -> type.isInstance(EmulatorHarness.screen()) && GameCanvas.screenParam == state && EmulatorHarness.idle()));
    }

    /** Presses a key for a few frames once the screen takes keys. */
    private static void key(int code) throws InterruptedException {
        assertFalse("the game loop has ended", phone.isDestroyed());
        until(EmulatorHarness::idle);
        phone.press(code);
        Thread.sleep(150);
        phone.release(code);
        Thread.sleep(120);
    }

    /** Presses select until the screen is left. */
    private static void selectUntilLeft(Object screen) throws InterruptedException {
        for (int i = 0; i < 12 && until(EmulatorHarness::idle) && EmulatorHarness.screen() == screen; i++) {
            key(SELECT);
        }
    }

    /** The menu entry shown, once the menu is idle. */
    private static int shown() {
        EmulatorHarness.waitFor(() -> EmulatorHarness.idle() && GameCanvas.menuState == 0 && GameCanvas.nextMenuState < 0, 5000);
        return -Arrays.stream(GameCanvas.sprites).filter(i -> i.id <= 0 && i.visible).findFirst().get().id;
    }

    private static boolean hasItem(int id) {
        return Arrays.stream(GameCanvas.sprites).anyMatch(i -> i.id == id);
    }

    private static int rgb(int x, int y) {
        return phone.capture().getRGB(x, y) & 0xFFFFFF;
    }

    /** The first level of a stage in play (state 1); its dialog and banner go on by keys. */
    private static GameCanvas2 play(int stage) throws InterruptedException {
        GameCanvas.setProgressInt(0, stage);
        GameCanvas.saveRecord(1);
        GameCanvas.openScreen(6);
        assertTrue(until(() -> EmulatorHarness.screen() instanceof GameCanvas2 && EmulatorHarness.idle() && GameCanvas.screenParam > 0));
        for (int i = 0; i < 40 && GameCanvas.screenParam != 1; i++) {
            key(SELECT);
        }
        expect(GameCanvas2.class, 1);
        return (GameCanvas2) EmulatorHarness.screen();
    }

    /** Pauses by the back key, makes the change while the world stands still, resumes by back. */
    private static void paused(GameCanvas2 game, Runnable change) throws InterruptedException {
        key(BACK);
        assertTrue(until(() -> game.paused));
        change.run();
        key(BACK);
        assertFalse(GameCanvas.paused);
    }

    /** Leaves no enemy, item, trail or item rain, so the game lifts the player out of the level. */
    private static void clearLevel(GameCanvas2 game) throws InterruptedException {
        paused(game, () -> {
            field(game, "skillTimer", 0);
            field(game, "skillActive", false);
            for (int group : new int[] { 2, 5, 8 }) {
                game.stage.groups[group] = new Actor[0];
            }
        });
    }

    /** Level step 5 done: the game goes on to step 6, the boss's level, and its banner. */
    private static Actor toBossLevel(GameCanvas2 game, int bossType) throws InterruptedException {
        paused(game, () -> field(game, "stepInLevel", 5));
        clearLevel(game);
        assertTrue(until(() -> GameCanvas.screenParam == 7 && EmulatorHarness.idle() && game.stage.groups[5].length > 0));
        Actor boss = game.stage.groups[5][0];
        assertEquals(bossType, boss.type);
        key(UP);
        expect(GameCanvas2.class, 1);
        return boss;
    }

    /** The boss, with that health at x, is hit by a thrown enemy (action 15, 12 damage) dx from it; waits until the throw, and a boss it kills, are gone. */
    private static void throwAtBoss(GameCanvas2 game, Actor boss, int x, int dx, int health) throws InterruptedException {
        Actor thrown = game.stage.templates[7].copy();
        paused(game, () -> {
            boss.stats[0] = health;
            boss.setPos(x, boss.posY);
            if (boss.facing != 6) {
                boss.turn(2); // facing left: no wall's turn zone meets it (see stage/s6.txt)
            }
            thrown.setAction(15, 0);
            thrown.props[1] = 8;
            thrown.setPos(x + dx, boss.posY);
            game.stage.groups[5] = new Actor[] { boss, thrown };
        });
        assertTrue(until(() -> game.stage.groups[5].length == (health > 12 ? 1 : 0)));
    }

    /** The ScoreForm of a stage end (mode 0): its back command leads back to the game's canvas. */
    private static void leaveScoreForm() throws Exception {
        assertTrue(until(() -> phone.current() instanceof ScoreForm));
        ScoreForm form = (ScoreForm) phone.current();
        assertEquals(0, field(form, "mode"));
        for (int i = 0; i < 5 && phone.current() == form; i++) {
            form.commandAction((Command) field(form, "secondaryCommand"), form);
            phone.sync();
        }
        assertTrue(phone.current() instanceof GameCanvas);
    }

    @Test
    public void a_newGameShowsTheStoryWhoseEndOrKeyStartsLevel1() throws Exception {
        assertEquals(3, shown());
        key(SELECT);
        expect(GameCanvas2.class, 8);
        GameCanvas2 story = (GameCanvas2) EmulatorHarness.screen();
        assertTrue(DataUtil.loadText("/talk.pak", 7).startsWith(((String[]) field(story.titleMenu, "lines"))[0]));
        assertEquals(0xE0E8FF, rgb(2, 2)); // the title frame's corner
        GameCanvas.instance.hideNotify(); // hidden (by a call, say): the story goes on
        // Select scrolls the text on by a box height; its end opens level 1 (its dialog).
        selectUntilLeft(story);
        expect(GameCanvas2.class, 4);
        assertTrue(GameCanvas.getProgressInt(2) == 3 && GameCanvas.getProgressInt(1) == -1);
        GameCanvas.openScreen(2);
        expect(OptionsScreen.class, 0);
        key(SELECT);
        expect(GameCanvas2.class, 8);
        key(48); // 0 leaves the story at once
        expect(GameCanvas2.class, 4);
    }

    @Test
    public void b_dialogShowsPortraitsAndLinesThenTheBanner() throws Exception {
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        assertEquals(8, game.pendingSkill);
        // Code 0: talk image 5 on the left; codes 1 to 3: images 2 to 4 on the right.
        int[] portrait = { 0x4080F0, 0xC04040, 0x40A040, 0xA040C0 };
        // Script 8 opens level 1; script 10 follows, as a later dialog command in the same game does.
        for (int entry : new int[] { 8, 10 }) {
            if (entry != 8) {
                game.pendingSkill = (short) entry;
                GameCanvas.reinitScreen(4);
                expect(GameCanvas2.class, 4);
            }
            String[] script = DataUtil.split(DataUtil.loadText("/talk.pak", entry), '\n');
            List<Integer> seen = new ArrayList<>();
            for (int i = 0; i < 20 && until(() -> EmulatorHarness.idle() && game.dialogPos > 0) && GameCanvas.screenParam == 4; i++) {
                int pos = game.dialogPos;
                assertTrue(script[pos - 1].startsWith(((String[]) field(game.dialogBox, "lines"))[0]));
                int code = Integer.parseInt(script[pos - 2]);
                int colour = code == 0 ? rgb(5, 255) : rgb(235, 250);
                if (game.dialogPos == pos && GameCanvas.screenParam == 4 && EmulatorHarness.idle() && !seen.contains(pos)) {
                    assertEquals(portrait[code], colour);
                    seen.add(pos);
                }
                key(SELECT);
            }
            assertEquals(List.of(2, 4, 6), seen);
            expect(GameCanvas2.class, 7);
        }
        assertFalse(game.player.visible);
        key(UP);
        expect(GameCanvas2.class, 1);
    }

    @Test
    public void c_pauseAndTheInGameMenu() throws Exception {
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        key(BACK);
        assertTrue(until(() -> hasItem(DrawItem.RESUME_KEY)));
        assertTrue(GameCanvas.paused && !hasItem(DrawItem.PAUSE_KEY) && !hasItem(DrawItem.MENU_KEY));
        int x = game.player.posX;
        key(RIGHT);
        assertEquals(x, game.player.posX);
        key(BACK);
        assertTrue(!GameCanvas.paused && hasItem(DrawItem.PAUSE_KEY) && hasItem(DrawItem.MENU_KEY) && !hasItem(DrawItem.RESUME_KEY));
        for (int k : new int[] { -23, 23, -22, -7 }) {
            key(k);
            assertEquals(17, shown());
            key(k == -23 ? SELECT : BACK); // continue, or back out of the menu
            assertTrue(until(() -> GameCanvas.menus == null));
            assertTrue(hasItem(DrawItem.PAUSE_KEY) && GameCanvas.screenParam == 1);
        }
        key(-23);
        key(RIGHT);
        key(RIGHT);
        assertEquals(8, shown());
        key(SELECT); // help
        assertTrue(until(() -> GameCanvas.menuState == 1 && EmulatorHarness.idle()));
        key(BACK);
        assertEquals(8, shown());
        key(LEFT);
        assertEquals(5, shown());
        key(SELECT);
        expect(GameScreen2.class, 1);
        play(0);
        key(-23);
        key(LEFT);
        assertEquals(1, shown());
        key(SELECT);
        expect(OptionsScreen.class, 0);
    }

    /** Loses the last life to an enemy put on the player: game over (state 6). */
    private static void loseLastLife(GameCanvas2 game) throws InterruptedException {
        Actor enemy = game.stage.groups[5][0];
        assertTrue(until(() -> game.player.flags[1] <= 0 && game.player.action == 0));
        paused(game, () -> {
            field(game, "lives", 0);
            enemy.setPos(game.player.posX, game.player.posY);
        });
        expect(GameCanvas2.class, 6);
        assertEquals(-1, field(game, "lives"));
    }

    @Test
    public void e_gameOverOffersTheReviveAndCountsDown() throws Exception {
        GameCanvas2 game = play(0);
        // An enemy shot (type 5) leaving the view over the player is removed once, the game goes on.
        Actor shot = game.stage.templates[5].copy();
        paused(game, () -> {
            game.player.setPos(8, game.player.posY);
            shot.turn(2);
            shot.setPos(0, game.player.posY - 8);
            game.stage.groups[6] = new Actor[] { shot };
        });
        assertTrue(until(() -> game.stage.groups[6].length == 0));
        loseLastLife(game);
        key(SELECT);
        expect(GameCanvas2.class, 9);
        String prompt = DataUtil.split(DataUtil.loadText("/s.pak", 0), '\n')[1];
        assertTrue(prompt.startsWith(((String[]) field(GameCanvas2.titleScreen, "lines"))[0]));
        key(SELECT); // no SMS service: nothing is paid
        key(SELECT);
        assertTrue(GameCanvas.screenParam == 9 && (Integer) field(game, "lives") == -1);
        key(BACK);
        expect(GameCanvas2.class, 6);
        key(BACK);
        expect(OptionsScreen.class, 0);
        // Untouched: the countdown images 9 to 0 (gameOver.pak 9..0), then the main menu.
        GameCanvas2 again = play(0);
        loseLastLife(again);
        int[] colours = { 0xFFFFFF, 0xFFE0E0, 0xFFC0C0, 0xFFA0A0, 0xFF8080, 0xFF6060, 0xF04040, 0xE02020, 0xD01010, 0xC00000 };
        List<Integer> seen = new ArrayList<>();
        while (EmulatorHarness.screen() == again) {
            int colour = rgb(120, 180);
            for (int image = 0; image < 10; image++) {
                if (colours[image] == colour && (seen.isEmpty() || seen.get(seen.size() - 1) != image)) {
                    seen.add(image);
                }
            }
            Thread.sleep(50);
        }
        assertEquals(List.of(9, 8, 7, 6, 5, 4, 3, 2, 1, 0), seen);
        expect(OptionsScreen.class, 0);
    }

    @Test
    public void f_levelBossAndStageEnds() throws Exception {
        GameCanvas.setProgressInt(5, 300);
        GameCanvas2 game = play(0);
        Actor boss = toBossLevel(game, 11);
        assertEquals(1, GameCanvas.getProgressInt(1)); // level 5 of stage 0 done
        // The boss dies where it stands: a higher score goes to slot 5, lives back to 3.
        paused(game, () -> {
            field(game, "score", 700);
            field(game, "lives", 1);
        });
        throwAtBoss(game, boss, boss.posX, -24, 5);
        assertEquals(3, field(game, "lives"));
        assertEquals(field(game, "score"), GameCanvas.getProgressInt(5));
        clearLevel(game);
        leaveScoreForm();
        expect(GameScreen2.class, 1);
        // Saved: stage 0, 3 lives, the score.
        assertTrue(GameCanvas.getProgressInt(0) == 0 && GameCanvas.getProgressInt(2) == 3);
        assertEquals(GameCanvas.getProgressInt(5), GameCanvas.getProgressInt(3));
    }

    @Test
    public void g_theEndOfLevel20EndsTheGame() throws Exception {
        GameCanvas.setSettingInt(13, 0);
        GameCanvas.setProgressInt(7, 99999);
        GameCanvas2 game = play(2);
        Actor boss = toBossLevel(game, 15);
        // A throw it lives through shakes it, as it does bosses 11 and 13, and the shake ends.
        throwAtBoss(game, boss, GameCanvas.screenWidth - 16, 8, 50);
        assertTrue(until(() -> !(Boolean) field(game, "shaking")));
        // Thrown into the boss at the right wall: both are gone, the game goes on. A lower score stays out of slot 7.
        throwAtBoss(game, boss, GameCanvas.screenWidth - 16, 8, 5);
        assertEquals(99999, GameCanvas.getProgressInt(7));
        clearLevel(game);
        leaveScoreForm(); // shown as the player is lifted out of level 20
        expect(GameCanvas2.class, 5);
        assertEquals(1, GameCanvas.getSettingInt(13));
        assertTrue(DataUtil.loadText("/talk.pak", 6).startsWith(((String[]) field(game.talkBox, "lines"))[0]));
        selectUntilLeft(game);
        expect(OptionsScreen.class, 0);
        saved = new int[] { GameCanvas.getProgressInt(0), GameCanvas.getProgressInt(2), GameCanvas.getProgressInt(3) };
    }

    @Test
    public void h_progressIsReadBackAfterARestart() throws Exception {
        assertNotNull(saved);
        // A phone loads the classes anew; the harness keeps them, so the loop's statics are set back.
        phone.stop();
        Object[] fresh = { "quit", false, "nextScreen", 1, "pendingParam", 0, "needsLoad", true, "currentScreen", null };
        for (int i = 0; i < fresh.length; i += 2) {
            field(GameCanvas.class, (String) fresh[i], fresh[i + 1]);
        }
        GameCanvas.setProgressInt(2, -5);
        GameCanvas.setSettingInt(13, 0);
        phone = phone.restart();
        expect(OptionsScreen.class, 0);
        assertEquals(1, GameCanvas.getSettingInt(13));
        assertEquals(saved[1], GameCanvas.getProgressInt(2));
        GameCanvas.openScreen(6);
        assertTrue(until(() -> EmulatorHarness.screen() instanceof GameCanvas2 && EmulatorHarness.idle()));
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        assertEquals(saved[0], field(game, "levelIndex"));
        assertEquals(saved[1], field(game, "lives"));
        assertEquals(saved[2], field(game, "score"));
    }
}
