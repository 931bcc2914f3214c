/*
 * Drives the game's main menu in one emulated phone shared by every test, which is started once
 * before the first test and stopped after the last. The helpers wait before each read: shown()
 * waits for an idle menu and reads the visible entry from GameCanvas.sprites, key() presses a
 * code, browseTo() steps RIGHT until an entry shows, and waitScreen() waits for a screen class and
 * state. The run order matters: b_ and h_ end by reopening screen 2, and i_ ends the MIDlet. After
 * i_, the z_ tests build DrawItem, MessageBox and MathUtil objects directly, and set GameCanvas
 * statics without any key input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu run in the emulator, one job per test on one phone (each starts and ends on the
 * root menu; exit ends the phone), then the rules of its classes (z_, once the loop no longer
 * latches the keys they set): DrawItem placement, MessageBox paging, MathUtil.sin.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * This is 1 << 18. It is written into GameCanvas.framePressedKeys to fake a press in the
     * MessageBox tests, not sent through the phone.
     */
    private static final int SELECT = 262144;
    /**
     * These are the codes given to phone.press: LEFT and RIGHT browse the menu ring, SELECT_KEY
     * picks an entry, and BACK returns.
     */
    private static final int LEFT = -3, RIGHT = -5, SELECT_KEY = -20, BACK = -21;
    /**
     * The phone is shared across all tests. Each test from a_ to h_ must leave it alive on the
     * root menu for the next one.
     */
    private static EmulatorHarness phone;

    @BeforeClass
    public static void startPhone() {
        phone = EmulatorHarness.start(GameMIDlet.class);
    }

    @AfterClass
    public static void stopPhone() {
        phone.stop();
    }



    /** The menu entry shown, once the menu is idle; -1 if none. */
    private static int shown() {
        // Waiting for menuState 0 and a negative nextMenuState keeps a menu change still in flight
        // from being read halfway, for up to 5 s.
        EmulatorHarness.waitFor(() -> EmulatorHarness.idle() && GameCanvas.menuState == 0 && GameCanvas.nextMenuState < 0, 5000);
        DrawItem[] items = GameCanvas.sprites;
        for (int i = 0; i < items.length; i++) {
            // Menu entries are the visible sprites with an id at or below 0, and the entry number
            // is -id. For example, id -3 reads as entry 3. The first such sprite in array order
            // wins.
            if (items[i].id <= 0 && items[i].visible) {
                return -items[i].id;
            }
        }
        // A result of -1 fails any assertEquals against a real entry.
        return -1;
    }

    /** Presses a key once the screen takes keys, over two frames (screens also test held keys). */
    private static void key(int code) throws InterruptedException {
        // Checked first, because after i_ there is no loop left to take the key.
        assertFalse("the game loop has ended", phone.isDestroyed());
        EmulatorHarness.waitFor(EmulatorHarness::idle, 5000);
        phone.press(code);
        Thread.sleep(150);
        phone.release(code);
        Thread.sleep(100);
    }

    private static void browseTo(int entry) throws InterruptedException {
        // The loop presses RIGHT at most 8 times and stops early once the entry shows. The
        // assertEquals then fails if the entry was not reached within those steps.
        for (int i = 0; i < 8 && shown() != entry; i++) {
            key(RIGHT);
        }
        assertEquals(entry, shown());
    }

    private static boolean waitScreen(Class<?> type, int state) {
        // The 20 s limit covers the first start, which loads the game's data before the menu
        // appears.
        return EmulatorHarness.waitFor(() -> type.isInstance(EmulatorHarness.screen()) && GameCanvas.screenParam == state && EmulatorHarness.idle(), 20000);
    }

    @Test
    public void a_startReachesTheMainMenu() throws Exception {
        // The game is fully loaded (loadProgress 100), and entry 3 is the one the root menu shows
        // first.
        assertTrue(waitScreen(OptionsScreen.class, 0));
        assertEquals(100, DataUtil.loadProgress);
        assertEquals(3, shown());
    }

    @Test
    public void c_browseWraps() throws Exception {
        // From entry 3, LEFT gives 2 and RIGHT gives 8, with 3 between them. The test ends back on
        // 3.
        key(LEFT);
        assertEquals(2, shown());
        key(RIGHT);
        assertEquals(3, shown());
        key(RIGHT);
        assertEquals(8, shown());
        key(LEFT);
        assertEquals(3, shown());
    }

    @Test
    public void d_volumeCyclesAndIsSavedOnBack() throws Exception {
        browseTo(10);
        key(SELECT_KEY);
        assertEquals(13, shown());
        // Each SELECT cycles the volume entry. From 13 the presses show 14, 11, 12, 13 and 14, and
        // GameCanvas.on is false only on 11. The cycle ends on 14, which is the level checked in
        // the saved record.
        int[] next = {14, 11, 12, 13, 14};
        for (int i = 0; i < next.length; i++) {
            key(SELECT_KEY);
            assertEquals(next[i], shown());
            assertEquals(next[i] != 11, GameCanvas.on);
        }
        key(BACK);
        assertEquals(10, shown());
        // Record 0: 14 ints, then byte 0, the level (3 = entry 14).
        assertEquals(3, DataUtil.readRecordStore(0)[56]);
        key(LEFT);
    }

    @Test
    public void e_helpAndBack() throws Exception {
        browseTo(8);
        key(SELECT_KEY);
        // menuState 1 is the view that entry 8 opens, and BACK returns to the same entry.
        assertTrue(EmulatorHarness.waitFor(() -> GameCanvas.menuState == 1 && EmulatorHarness.idle(), 5000));
        key(BACK);
        assertEquals(8, shown());
    }

    @Test
    public void f_moreGamesOpensTheAddress() throws Exception {
        browseTo(19);
        key(SELECT_KEY);
        // The test waits up to 2 s for the emulator to record the URL request. It is compared,
        // trimmed, with text 1 of /s.pak.
        assertTrue(EmulatorHarness.waitFor(() -> phone.requestedUrl != null, 2000));
        assertEquals(DataUtil.loadText("/s.pak", 1).trim(), phone.requestedUrl.trim());
    }

    @Test
    public void g_highScoresAndBack() throws Exception {
        browseTo(20);
        key(SELECT_KEY);
        assertTrue(phone.current() instanceof ScoreForm);
        ScoreForm form = (ScoreForm) phone.current();
        // secondaryCommand is private, so it is read by reflection and handed to commandAction as
        // the soft key would.
        Field back = ScoreForm.class.getDeclaredField("secondaryCommand");
        back.setAccessible(true);
        // Back leads through the form's own screens (4, 0, 5, 6) to the game.
        for (int i = 0; i < 4 && phone.current() == form; i++) {
            form.commandAction((Command) back.get(form), form);
        }
        assertTrue(phone.current() instanceof GameCanvas);
        assertEquals(20, shown());
    }

    @Test
    public void h_continueOpensTheStageSelect() throws Exception {
        assertTrue(GameCanvas.menus[0][0] != 4);
        // Progress slot 1 is set before screen 2 is reopened. Entry 4 is then browsed to from the
        // new menu, after the test has checked that the root menu's first value was not 4.
        GameCanvas.setProgressInt(1, 0);
        GameCanvas.openScreen(2);
        assertTrue(waitScreen(OptionsScreen.class, 0));
        browseTo(4);
        key(SELECT_KEY);
        // State 1 of GameScreen2 is where entry 4 leads, and BACK must bring the menu back in
        // state 0.
        assertTrue(waitScreen(GameScreen2.class, 1));
        key(BACK);
        assertTrue(waitScreen(OptionsScreen.class, 0));
    }

    @Test
    public void b_newGameOpensTheStory() throws Exception {
        // b_ runs second by name. Slots 0 and 3 are made nonzero so the test can see new game
        // reset both to 0.
        GameCanvas.setProgressInt(0, 2);
        GameCanvas.setProgressInt(3, 500);
        browseTo(3);
        key(SELECT_KEY);
        assertTrue(waitScreen(GameCanvas2.class, 8));
        assertEquals(0, GameCanvas.getProgressInt(0));
        assertEquals(0, GameCanvas.getProgressInt(3));
        GameCanvas.openScreen(2);
        assertTrue(waitScreen(OptionsScreen.class, 0));
    }

    @Test
    public void i_exitEndsTheMidlet() throws Exception {
        // This is the last phone test. Once it has run, key() would fail its first assertion.
        browseTo(2);
        key(SELECT_KEY);
        assertTrue(EmulatorHarness.waitFor(phone::isDestroyed, 5000));
        assertTrue(GameCanvas.quit);
    }

    private static DrawItem placed(int anchor) {
        // The item is 20x10, placed in the rectangle at 100,50 of size 40x30. Anchor 3 gives
        // 100+20-10=110 and 50+15-5=60. Anchor 40 gives 100+40-20=120 and 50+30-10=70.
        DrawItem item = new DrawItem(1, null);
        item.setSize(20, 10);
        item.setPlacement(100, 50, 40, 30, anchor);
        return item;
    }

    @Test
    public void z_drawItemIsPlacedByItsAnchor() {
        assertEquals(100, placed(0).x);
        assertEquals(50, placed(0).y);
        assertEquals(110, placed(3).x);
        assertEquals(60, placed(3).y);
        assertEquals(120, placed(40).x);
        assertEquals(70, placed(40).y);
        assertEquals(100, placed(36).x);
        // Anchor 10 in a rectangle of width 0 puts the right edge at x (the left menu arrow).
        DrawItem arrow = new DrawItem(DrawItem.ID_ARROW_LEFT, null);
        arrow.setSize(12, 16);
        // For y, the arrow is centred in the 24 px height: 100+12-8=104.
        arrow.setPlacement(60, 100, 0, 24, 10);
        assertEquals(48, arrow.x);
        assertEquals(104, arrow.y);
    }

    @Test
    public void z_drawItemResizeInsertsAndRemoves() {
        DrawItem a = new DrawItem(1, null), b = new DrawItem(2, null);
        // Growing by 2 at index 1 leaves two null slots and moves b to index 3. Shrinking by 2 at
        // index 1 closes the gap again.
        DrawItem[] items = DrawItem.resize(new DrawItem[] {a, b}, 1, 2);
        assertEquals(4, items.length);
        assertTrue(items[0] == a && items[3] == b);
        assertNull(items[1]);
        items = DrawItem.resize(items, 1, -2);
        assertEquals(2, items.length);
        assertTrue(items[0] == a && items[1] == b);
    }

    @Test
    public void z_sinBouncesTheArrowsWithinFourPixels() {
        assertEquals(0, MathUtil.sin(0));
        // A full turn is 65536 and the amplitude is 64, so a quarter turn gives 64 and three
        // quarters give -64.
        assertEquals(64, MathUtil.sin(16384));
        assertEquals(-64, MathUtil.sin(49152));
        for (int frame = 0; frame < 64; frame++) {
            // Each frame steps 1024, so 64 frames make a full turn. Multiplying by 2 and shifting
            // right by 6 maps ±64 to ±2, and adding 2 gives 0..4. Adding 32 frames is half a turn,
            // which negates the value.
            int bounce = 2 + (MathUtil.sin(frame << 10) * 2 >> 6);
            assertTrue(bounce >= 0 && bounce <= 4);
            assertEquals(MathUtil.sin(frame << 10), -MathUtil.sin((frame + 32) << 10));
        }
    }

    @Test
    public void z_messageBoxWithoutTextIsDoneAtOnce() {
        assertTrue(new MessageBox(1, 100, 40, -1, 0, 0, 0).update());
    }

    @Test
    public void z_messageBoxPagesOnKeys() {
        // With a font height of 10, the 20 px box holds two lines: a and b, then c.
        DataUtil.fontHeight = 10;
        // One-character lines need no font to lay out; 20 px hold two lines a page.
        MessageBox box = new MessageBox(0, 100, 20, -1, 0, 0, 0);
        box.setText("a\nb\nc");
        GameCanvas.framePressedKeys = 0;
        // With no key pressed, update() keeps the first page. With SELECT set, the first update
        // pages to c and returns false, and the next one ends the box. Once done, it stays true
        // even with no key.
        assertFalse(box.update());
        GameCanvas.framePressedKeys = SELECT;
        assertFalse(box.update());
        assertTrue(box.update());
        GameCanvas.framePressedKeys = 0;
        assertTrue(box.update());
    }

    @Test
    public void z_scrollingMessageBoxEndsWhenTheTextHasPassed() {
        DataUtil.fontHeight = 10;
        MessageBox box = new MessageBox(2, 100, 20, -1, 0, 0, 0);
        box.setText("a\nb");
        GameCanvas.framePressedKeys = 0;
        // frames starts at 1, so the final update that returns true is counted in the 40.
        int frames = 1;
        while (!box.update()) {
            frames++;
        }
        // From the box's bottom (20) until both lines (20 px) have passed its top.
        assertEquals(40, frames);
    }
}
