import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS in the emulator (src/main/jad/game.jad gives the billing and score numbers). MicroEmulator
 * has no SMS service, so every send fails: the stage stays locked, no revive happens, the score
 * submission shows its failure screen. A test SMS service (TestSmsService) shows the paid paths.
 */
public class SmsTest {
    private static final int SELECT = -20;
    private static EmulatorHarness phone;
    private TestSmsService sms;

    @BeforeClass
    public static void startPhone() {
        phone = EmulatorHarness.start(GameMIDlet.class);
        assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.screen() instanceof OptionsScreen && !GameCanvas.loading, 15000));
    }

    @AfterClass
    public static void stopPhone() {
        phone.stop();
    }

    @After
    public void removeService() {
        if (sms != null) {
            sms.uninstall();
        }
    }

    @Test
    public void sendFailsWithoutSmsService() {
        assertEquals(0, DataUtil.sendMessage("PAY 1", "10001"));
    }

    @Test
    public void sendReachesTheNumberWithSmsService() {
        sms = TestSmsService.install();
        assertEquals(1, DataUtil.sendMessage("PAY 1", "10001"));
        assertEquals("10001", sms.sent.get(0)[0]);
        assertEquals("PAY 1", sms.sent.get(0)[1]);
    }

    /** A reached stage past progress slot 8: the prompt; unpaid it stays locked, paid it starts. */
    @Test
    public void stagePurchase() throws Exception {
        GameCanvas.setSettingInt(13, 0);
        GameCanvas.setProgressInt(1, 1);
        GameCanvas.setProgressInt(8, 0);
        GameCanvas.openScreen(10);
        assertTrue(waitState(GameScreen2.class, 1));
        GameScreen2 select = (GameScreen2) EmulatorHarness.screen();
        assertEquals(1, select.selectedIndex);
        hold(SELECT);
        assertTrue(waitState(GameScreen2.class, 2));
        for (int i = 0; i < 5; i++) {
            hold(SELECT);
        }
        Thread.sleep(300);
        assertTrue(EmulatorHarness.screen() == select && GameCanvas.screenParam == 2);
        assertEquals(0, GameCanvas.getProgressInt(8));

        sms = TestSmsService.install();
        hold(SELECT);
        assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.screen() instanceof GameCanvas2, 10000));
        assertEquals(1, GameCanvas.getProgressInt(8));
        assertEquals(1, GameCanvas.getProgressInt(0));
        String[] codes = billingCodes();
        assertEquals(1, sms.sent.size());
        assertEquals("10001", sms.sent.get(0)[0]);
        assertEquals(billing(codes, codes[3]), sms.sent.get(0)[1]);
    }

    /** Game over, select: the revive prompt (state 9); unpaid it stays, paid the player is back with 3 lives. */
    @Test
    public void revive() throws Exception {
        GameCanvas.setProgressInt(0, 0);
        GameCanvas.openScreen(6);
        assertTrue(EmulatorHarness.waitFor(() -> EmulatorHarness.screen() instanceof GameCanvas2 && !GameCanvas.loading
                && (GameCanvas.screenParam == 4 || GameCanvas.screenParam == 7), 15000));
        // The first level's dialog (state 4) and banner (state 7) go on by keys.
        for (int i = 0; i < 40 && GameCanvas.screenParam != 1; i++) {
            EmulatorHarness.waitFor(() -> GameCanvas.transitionState == 0 && !GameCanvas.loading, 5000);
            hold(SELECT);
        }
        assertEquals(1, GameCanvas.screenParam);
        GameCanvas2 game = (GameCanvas2) EmulatorHarness.screen();
        Field lives = GameCanvas2.class.getDeclaredField("lives");
        lives.setAccessible(true);
        // What the end of the death effect does when the last life is gone.
        lives.setInt(game, -1);
        GameCanvas.reinitScreen(6);
        assertTrue(waitState(GameCanvas2.class, 6));
        hold(SELECT);
        assertTrue(waitState(GameCanvas2.class, 9));
        for (int i = 0; i < 5; i++) {
            hold(SELECT);
        }
        Thread.sleep(300);
        assertEquals(9, GameCanvas.screenParam);
        assertEquals(-1, lives.getInt(game));

        Actor before = game.player;
        sms = TestSmsService.install();
        hold(SELECT);
        assertTrue(waitState(GameCanvas2.class, 1));
        assertEquals(3, lives.getInt(game));
        assertNotSame(before, game.player);
        String[] codes = billingCodes();
        assertEquals("10001", sms.sent.get(0)[0]);
        assertEquals(billing(codes, codes[4]), sms.sent.get(0)[1]);
    }

    /** ScoreForm from a stage end: submit with an empty name fails without SMS, then succeeds, sent as "0". */
    @Test
    public void scoreSubmission() throws Exception {
        ScoreForm form = new ScoreForm(0, 0, 5);
        form.show();
        assertEquals(0, screenIndex(form));
        command(form, "primaryCommand");
        assertEquals(1, screenIndex(form));
        command(form, "primaryCommand");
        assertTrue(EmulatorHarness.waitFor(() -> screenIndex(form) == 3, 5000));
        sms = TestSmsService.install();
        command(form, "primaryCommand"); // retry
        assertTrue(EmulatorHarness.waitFor(() -> screenIndex(form) == 2, 5000));

        String[] labels = DataUtil.split(DataUtil.loadText("/s.pak", 2), '\n');
        String check = DataUtil.encodeText(labels[38] + " 0 0");
        check = check.substring(0, 2) + check.substring(check.length() - 2);
        assertEquals("10002", sms.sent.get(0)[0]);
        assertEquals("SCORE " + labels[38] + " 0 0 " + check + labels[39], sms.sent.get(0)[1]);
        command(form, "primaryCommand"); // the rankings link
        assertEquals(labels[21], phone.requestedUrl);
    }

    private static String[] billingCodes() {
        return DataUtil.split(DataUtil.loadText("/s.pak", 0), '\n');
    }

    /** The billing SMS that GameCanvas2.startGame builds from the JAD values and s.pak entry 0. */
    private static String billing(String[] codes, String kind) {
        return "PAY " + codes[2] + " " + codes[5] + " 1001 1.0 240x320 0 0001 " + kind + " 00 " + codes[5];
    }


    private static boolean waitState(Class<?> type, int state) {
        return EmulatorHarness.waitFor(() -> type.isInstance(EmulatorHarness.screen()) && GameCanvas.screenParam == state
                && !GameCanvas.loading && GameCanvas.transitionState == 0, 15000);
    }

    private static void hold(int key) throws InterruptedException {
        phone.press(key);
        Thread.sleep(150);
        phone.release(key);
        Thread.sleep(150);
    }

    private static int screenIndex(ScoreForm form) {
        try {
            Field f = ScoreForm.class.getDeclaredField("screenIndex");
            f.setAccessible(true);
            return f.getInt(form);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the form one of its commands, as the phone's soft key does. */
    private static void command(ScoreForm form, String name) throws Exception {
        Field f = ScoreForm.class.getDeclaredField(name);
        f.setAccessible(true);
        form.commandAction((Command) f.get(form), form);
        phone.sync();
    }
}
