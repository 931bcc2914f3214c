/*
 * Runs a MIDP game: this canvas owns the frame loop, the key state, two persistent records, screen
 * switching, screen transitions, a loading bar, a list of drawable items and a sprite-based menu,
 * all kept in static fields. update is the main loop. Each frame it latches keys, swaps in the
 * screen queued in nextScreen once any covering transition has finished, calls that screen's init
 * and update, then repaints and sleeps up to frameDelay. paint draws the loading screen, or else
 * the current screen, the item list and the transition overlay, and paint is also what advances
 * the transition step. Screens call back into static helpers such as switchScreen, initMenu,
 * updateMenu and the record accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameScreen, Runnable {

    /**
     * Set only through sizeChanged, which keeps the largest value seen, so both sizes can grow but
     * never shrink.
     */
    public static int screenWidth;

    public static int screenHeight;
    /**
     * Target length of one frame in milliseconds, used by both the main loop and the loading
     * thread. It is reset to 66 whenever a new screen is created.
     */
    public static int frameDelay = 66;

    /**
     * Once set, the main loop leaves at its next check and releases the sound.
     */
    public static boolean quit = false;

    public static boolean paused = false;
    /**
     * When false, showNotify leaves the sound paused on return to the foreground.
     */
    public static boolean on = false;

    // Field counts per record: record 0 holds the settings, record 1 the progress.
    public static final byte[] intCounts = {14, 9};
    public static final byte[] shortCounts = {0, 0};
    public static final byte[] byteCounts = {4, 0};
    public static final byte[] stringCounts = {12, 0};

    /**
     * Values are indexed [record][field], and the inner arrays are sized to match the count tables
     * above. The record byte layout depends on those counts, so changing one invalidates stored
     * data.
     */
    private static int[][] intData = {new int[14], new int[9]};

    public static short[][] shortData = {new short[0], new short[0]};

    private static byte[][] byteData = {new byte[4], new byte[0]};

    public static String[][] stringData = {new String[12], new String[0]};

    /**
     * Bit set of keys currently down. keyPressed sets bits and keyReleased clears them, from the
     * event thread.
     */
    private static int heldKeys = 0;

    /**
     * Keys pressed since the last latchKeys, accumulated by keyPressed and cleared once per frame.
     */
    private static int pressedKeys = 0;

    private static int releasedKeys = 0;

    private static int frameHeldKeys = 0;

    /**
     * Snapshot of pressedKeys for the current frame. isPressed and isPressedOrHeld read it, so a
     * press is seen for exactly one frame.
     */
    public static int framePressedKeys = 0;

    public static int globalValue;

    public static GameCanvas instance;

    /**
     * Replaced only by the main loop when nextScreen is non-negative; null between the reset and
     * the creation of the next screen.
     */
    private static GameScreen currentScreen = null;

    /**
     * Screen id to create on the next eligible frame, or -1 when none is queued. It starts at 1,
     * so the menu screen is built first.
     */
    private static int nextScreen = 1;

    /**
     * Parameter for the next currentScreen.init call, or -1 when no init is due. It starts at 0,
     * so the first screen is initialised with 0.
     */
    public static int pendingParam;

    /**
     * Parameter the current screen was last initialised with. It is set to -1 when a new screen is
     * created, so that screen's previousState reads -1.
     */
    public static int screenParam;

    public static int previousState;

    public static int pointerX;

    /**
     * Guards loadResources so its pak, record and sound loading runs at most once.
     */
    private static boolean needsLoad = true;

    public static int loadImageHeight;

    public static int alphaLevels;

    public static boolean alphaSupported;

    /**
     * Frame counts per transition type, indexed by transitionType 0 to 6.
     */
    private static final byte[] transitionLengths = {8, 10, 10, 8, 8, 16, 16};

    /**
     * 0 means no transition, 2 means the screen is being covered and 1 means it is being
     * uncovered. The main loop does not update the screen while this is 2.
     */
    public static int transitionState = 0;

    /**
     * -1 turns transitions off and -2 picks a random type for each phase; other values index
     * transitionLengths.
     */
    private static int transitionType = 1;

    /**
     * Kept apart from transitionType because setTransition overwrites transitionType with the
     * drawn type, and this flag lets each later call draw again.
     */
    private static boolean randomTransition = transitionType == -2;

    private static byte transitionLength;

    /**
     * Frames drawn so far in the current phase, from 0 up to transitionLength.
     */
    private static byte transitionStep;
    /**
     * Colour of the overlay. Type 3 keeps only its low 24 bits and puts its own alpha in the top
     * byte.
     */
    public static int transitionColor = -16777216;

    /**
     * While true, the main loop neither latches keys nor updates the screen, and paint shows the
     * loading bar. paint clears it once the shown progress reaches 100.
     */
    public static boolean loading = false;

    public static ImageSet loadImages;

    /**
     * Progress value actually drawn. The loading thread eases it toward DataUtil.loadProgress, so
     * the bar moves smoothly.
     */
    private static int loadProgressShown = 0;

    public static boolean clearLoadingBackground = true;

    public static boolean showItems = true;

    /**
     * Items drawn by drawItems after the current screen. initMenu relies on fixed positions:
     * entries 0 to 20 at indices 0 to 20, then left arrow, right arrow, right soft key and left
     * soft key.
     */
    public static DrawItem[] sprites = new DrawItem[0];

    // Menu entries that open the submenu with the same index.
    private static byte[] submenuItems = {-1, 10, -1};

    /**
     * Entry codes per menu number, or null for a menu not built for the current root. Each entry
     * code is also the sprites index of the image shown for that entry.
     */
    public static byte[][] menus;

    /**
     * Menu that the back key leaves from; updateMenu returns -2 when back is pressed here.
     */
    private static byte rootMenu;

    public static String messageText;

    public static MessageBox messageBox = null;

    /**
     * Menu and entry currently shown. selectedIndex always stays within menus[currentMenu] because
     * navigation wraps.
     */
    private static byte currentMenu;

    private static byte selectedIndex;

    private static byte previousMenu;

    private static byte previousIndex;

    /**
     * 0 shows the entry list, 1 shows a message box filled from /menu.pak entry 23, and 2 shows
     * messageText.
     */
    public static byte menuState;

    /**
     * Requested menuState, applied at the start of the next updateMenu, or -1 when unchanged.
     * Setting 0 again also refreshes which entry sprite is visible.
     */
    public static byte nextMenuState;

    /**
     * Set when a settings entry changes record 0; the back key then saves the record once and
     * clears the flag.
     */
    private static boolean settingsChanged = false;

    public static ImageSet titleImages;

    private static int menuX;

    private static int menuY;

    private static int scrollOffset = 0;

    private static int scrollMin = -7680;

    private static int scrollMax = 9600;

    private static int effectX;

    private static int effectY;

    /**
     * Each effect is an int array: kind, frames left, two endpoints relative to the effect origin,
     * and a final value passed last to the draw call.
     */
    private static int[][] effects = new int[0][];

    /**
     * Clears every field of record i, with strings set to empty, then applies the defaults:
     * setting byte 0 becomes 2 in record 0, and progress ints 2 and 1 become 3 and -1 in record 1.
     */
    public static void resetRecord(int i) {
        for (int j = 0; j < intCounts[i]; j++) {
            intData[i][j] = 0;
        }
        for (int j = 0; j < shortCounts[i]; j++) {
            shortData[i][j] = 0;
        }
        for (int j = 0; j < byteCounts[i]; j++) {
            byteData[i][j] = 0;
        }
        for (int j = 0; j < stringCounts[i]; j++) {
            stringData[i][j] = "";
        }
        // Progress int 1 at -1 keeps entry 4 out of the root menu built by buildMenus, and setting
        // byte 0 at 2 gives a volume of 2 * 100 / 3 = 66 in loadResources.
        switch (i) {
            case 0:
                setSettingByte(0, 2);
                return;
            case 1:
                setProgressInt(2, 3);
                setProgressInt(1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when no stored data exists or the stream ends early or fails. Fields read
     * before the failure keep their new values, so callers reset the record after a false return.
     */
    public static boolean loadRecord(int i) {
        byte[] data = DataUtil.readRecordStore(i);
        if (data == null) {
            return false;
        }
        try {
            // Reads ints, shorts, bytes and then UTF strings, the same order saveRecord writes,
            // with counts from the count tables. Stored data from other counts misaligns or runs
            // out.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            for (int j = 0; j < intCounts[i]; j++) {
                intData[i][j] = dataInputStream.readInt();
            }
            for (int j = 0; j < shortCounts[i]; j++) {
                shortData[i][j] = dataInputStream.readShort();
            }
            for (int j = 0; j < byteCounts[i]; j++) {
                byteData[i][j] = dataInputStream.readByte();
            }
            for (int j = 0; j < stringCounts[i]; j++) {
                stringData[i][j] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return true;
        } catch (IOException e) {
            // An EOFException from a record shorter than the counts expect also lands here.
            return false;
        }
    }

    /**
     * Serialises record i in the layout loadRecord expects and stores it under the same index. An
     * IOException is swallowed, and then nothing is written.
     */
    public static void saveRecord(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int j = 0; j < intCounts[i]; j++) {
                dataOutputStream.writeInt(intData[i][j]);
            }
            for (int j = 0; j < shortCounts[i]; j++) {
                dataOutputStream.writeShort(shortData[i][j]);
            }
            for (int j = 0; j < byteCounts[i]; j++) {
                dataOutputStream.writeByte(byteData[i][j]);
            }
            // The string slots start as null. loadResources fills them through loadRecord or
            // resetRecord before its first save.
            for (int j = 0; j < stringCounts[i]; j++) {
                dataOutputStream.writeUTF(stringData[i][j]);
            }
            dataOutputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            // The record index doubles as the store slot, so record 0 and record 1 never share
            // data.
            DataUtil.writeRecordStore(i, byteArray);
        } catch (IOException e) {
        }
    }

    public static int getSettingInt(int i) {
        return intData[0][i];
    }

    public static void setSettingInt(int i, int value) {
        intData[0][i] = value;
    }

    /**
     * Setting byte 0 holds the volume step 0 to 3, shown as menu entries 11 to 14. Setting byte 1
     * is set to 0 or 1 by entries 16 and 15.
     */
    private static byte getSettingByte(int i) {
        return byteData[0][i];
    }

    private static void setSettingByte(int i, int value) {
        byteData[0][i] = (byte) value;
    }

    public static int getProgressInt(int i) {
        return intData[1][i];
    }

    public static void setProgressInt(int i, int value) {
        intData[1][i] = value;
    }

    // Maps a device key code to the internal key bit.
    private static final int mapKey(int i) {
        // Each key code maps to one bit so several keys can be tested with one mask. The standard
        // digit codes 48 to 57 map to bits 1 through 512 in order, pound (35) to 1024 and star
        // (42) to 2048.
        switch (i) {
            case -50:
                return 4194304;
            case -31:
                return 67108864;
            case -30:
            case -9:
                return 33554432;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case 21:
                return 65536;
            case -20:
            case 20:
            case 24:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            // 69206016 is 67108864 + 2097152, so this code sets two bits at once and matches tests
            // for either.
            case -8:
                return 69206016;
            case -6:
            case 6:
            case 16:
                return 8192;
            case -5:
            case -4:
            case 5:
            case 18:
                return 32768;
            case -3:
            case -2:
            case 2:
            case 17:
                return 16384;
            case -1:
            case 1:
            case 15:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            // Unlisted codes all share the sign bit, so they never match the masks used in
            // updateMenu.
            default:
                return Integer.MIN_VALUE;
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void keyPressed(int i) {
        // Sets the bit in both pressedKeys and heldKeys, so a press seen by latchKeys also counts
        // as held that frame.
        int key = mapKey(i);
        pressedKeys |= key;
        heldKeys |= key;
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void keyReleased(int i) {
        int key = mapKey(i);
        releasedKeys |= key;
        // key ^ -1 is the bitwise complement, so only this key's bit is cleared from heldKeys.
        heldKeys &= key ^ (-1);
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void pointerPressed(int x, int y) {
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void pointerReleased(int x, int y) {
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void pointerDragged(int x, int y) {
    }

    // Takes over the key state collected since the last frame.
    private static final void latchKeys() {
        // The main loop calls this once per frame before the screen update, so every check in a
        // frame sees the same key state even if events arrive during it.
        framePressedKeys = pressedKeys;
        frameHeldKeys = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Used while loading or transitioning, and on resume, so presses made then never reach a
     * screen.
     */
    private static final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        framePressedKeys = 0;
        frameHeldKeys = 0;
    }

    public static final boolean isPressed(int i) {
        return (framePressedKeys & i) != 0;
    }

    public static final boolean isHeld(int i) {
        return (frameHeldKeys & i) != 0;
    }

    /**
     * Example: with bit 32768 pressed this frame and bit 16384 held, isPressedOrHeld(49152) is
     * true.
     */
    public static final boolean isPressedOrHeld(int i) {
        return ((framePressedKeys | frameHeldKeys) & i) != 0;
    }

    /**
     * startLoading and the loading thread reach the canvas through instance, so a GameCanvas must
     * be built before showLoading is called.
     */
    public GameCanvas() {
        instance = this;
    }

    @Override // GameScreen
    public final void init() {
    }

    @Override // GameScreen
    public final void draw(Graphics graphics) {
    }

    /**
     * Runs once, on the first switch to a screen other than 1. It loads the loading images first,
     * so showLoading can draw the bar while records and sounds load.
     */
    private static void loadResources() {
        if (needsLoad) {
            needsLoad = false;
            DataUtil.openPak("/load.pak");
            loadImages = new ImageSet();
            for (int i = 0; i < 2; i++) {
                loadImages.add(DataUtil.loadImage(i));
            }
            DataUtil.closePak();
            loadImages.getImageWidth(0);
            loadImageHeight = loadImages.getImageHeight(0);
            // Starts the loading thread. The progress added below totals 2 + 2 + 2 + 5 * 4 = 26,
            // so the loading screen stays up until later code raises DataUtil.loadProgress to 100.
            showLoading();
            DataUtil.loadProgress += 2;
            if (!loadRecord(0)) {
                resetRecord(0);
            }
            // Setting int 0 goes up by one on every call that gets this far and is saved straight
            // away.
            setSettingInt(0, getSettingInt(0) + 1);
            // Passes the stored byte through DataUtil.clamp with bounds 11 and 14, the menu entry
            // codes, and maps it back by subtracting 11.
            setSettingByte(0, DataUtil.clamp(11 + getSettingByte(0), 11, 14) - 11);
            saveRecord(0);
            DataUtil.loadProgress += 2;
            // A missing or unreadable progress record is reset and saved at once, so later loads
            // find it.
            if (!loadRecord(1)) {
                resetRecord(1);
                saveRecord(1);
            }
            DataUtil.loadProgress += 2;
            DataUtil.openPak("/sound.pak");
            // Sounds are loaded while /sound.pak is open. The pak is closed only after the volume
            // is set.
            for (int i = 0; i < 5; i++) {
                DataUtil.loadProgress += 4;
                Sound.load(i, 1);
            }
            // Maps volume steps 0 to 3 to 0, 33, 66 and 100, the same values menuAction sets.
            Sound.setVolume(getSettingByte(0) * 100 / 3);
            DataUtil.closePak();
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public final synchronized void sizeChanged(int w, int h) {
        // Taking the max means a rotation from 240x320 to 320x240 leaves 320x320.
        screenWidth = Math.max(screenWidth, w);
        screenHeight = Math.max(screenHeight, h);
    }

    public static final void setPaused(boolean pause) {
        if (paused == pause) {
            return;
        }
        // Leaving pause drops keys collected while paused, so they do not fire on the first frame
        // back.
        if (!pause) {
            clearKeys();
        }
        paused = pause;
    }

    public static final void fillScreen(Graphics graphics, int i) {
        graphics.setColor(i);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Main loop: runs the current screen until quit is set.
    @Override // GameScreen
    public final void update() {
        // Shows the canvas and reads the alpha support before the loop; the first sizeChanged call
        // fills screenWidth and screenHeight from 0.
        Display.getDisplay(DataUtil.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(DataUtil.midlet).numAlphaLevels();
        alphaSupported = alphaLevels > 0;
        // sizeChanged is synchronized and may also be called by the platform while the loop runs.
        sizeChanged(getWidth(), getHeight());
        try {
            while (!quit) {
                long frameStart = System.currentTimeMillis();
                // Keys are latched only when no transition runs and nothing is loading; otherwise
                // they are discarded.
                if (transitionState == 0 && !loading) {
                    latchKeys();
                } else {
                    clearKeys();
                }
                // While the screen is covered (state 2) or loading, the old screen is neither
                // updated nor replaced. The switch therefore happens only after the covering phase
                // ends and paint has moved to state 1.
                if (transitionState != 2 && !loading) {
                    if (nextScreen >= 0) {
                        currentScreen = null;
                        resetMenu();
                        DataUtil.setFontSize(8);
                        frameDelay = 66;
                        // The menu screen skips loadResources, so the first menu can appear before
                        // records and sounds are loaded.
                        if (nextScreen != 1) {
                            loadResources();
                        }
                        screenParam = -1;
                        switch (nextScreen) {
                            case 1:
                                currentScreen = new MenuScreen();
                                break;
                            case 2:
                                currentScreen = new OptionsScreen();
                                break;
                            case 6:
                                currentScreen = new GameCanvas2();
                                break;
                            case 10:
                                currentScreen = new GameScreen2();
                                break;
                            // An unknown id, such as 0 from menu entry 2, ends the game. continue
                            // goes straight to the loop test, which now fails, so this frame is
                            // not repainted.
                            default:
                                quit = true;
                                setTransition(2);
                                continue;
                        }
                        nextScreen = -1;
                    }
                    // Runs for a new screen and also for reinitScreen on the current one. Example:
                    // screenParam 3 and reinitScreen(5) give previousState 3 and screenParam 5
                    // before init.
                    if (pendingParam >= 0) {
                        previousState = screenParam;
                        screenParam = pendingParam;
                        pendingParam = -1;
                        currentScreen.init();
                    }
                    currentScreen.update();
                }
                // Repaint runs every frame, even while updates are skipped, because paint draws
                // the loading bar and advances transitions.
                repaint();
                serviceRepaints();
                DataUtil.frameCount++;
                long elapsed = System.currentTimeMillis() - frameStart;
                // Sleeps the rest of frameDelay: with 66 ms and 20 ms of work it sleeps 46 ms, and
                // it only yields when the frame ran long.
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }
            // Reached only through quit; any exception ends the loop and skips this release.
            Sound.release();
        } catch (Exception e) {
        }
    }

    /**
     * -2 turns on random types for later transitions. The choice takes effect at the next
     * setTransition.
     */
    public static final void setTransitionType(int i) {
        randomTransition = i == -2;
        transitionType = i;
    }

    public static final void startTransition() {
        setTransition(2);
    }

    /**
     * Starts phase i with step 0. When transitions are off, the state goes straight to 0, so
     * screen switches happen on the next frame with no overlay.
     */
    private static final void setTransition(int i) {
        if (transitionType == -1) {
            transitionState = 0;
            return;
        }
        transitionState = i;
        transitionStep = (byte) 0;
        // In random mode typeChosen starts false, so a type is drawn first. A drawn or given type
        // 3 clears typeChosen again and forces another draw.
        boolean typeChosen = !randomTransition;
        while (true) {
            if (typeChosen) {
                // Type 3 is never used directly; a random type is drawn instead.
                if (transitionType == 3) {
                    typeChosen = false;
                    continue;
                }
                transitionLength = transitionLengths[transitionType];
                return;
            }
            // The drawn type stays in transitionType, so paint draws that type and the uncovering
            // phase draws anew only because randomTransition is still set.
            transitionType = DataUtil.random(0, 6);
            typeChosen = true;
        }
    }

    /**
     * Queues screen i with init parameter 0 and starts the covering transition; the swap happens
     * when that phase ends.
     */
    public static final void openScreen(int i) {
        switchScreen(i, 0);
    }

    private static void setNextScreen(int screen, int param) {
        nextScreen = screen;
        pendingParam = param;
    }

    /**
     * The screen and its parameter are queued before the transition starts, so the main loop finds
     * both once the screen is covered.
     */
    public static final void switchScreen(int screen, int param) {
        setNextScreen(screen, param);
        startTransition();
    }

    public static final void setPendingParam(int i) {
        pendingParam = i;
    }

    /**
     * Keeps the current screen but queues another init call with parameter i behind a transition.
     */
    public static final void reinitScreen(int i) {
        pendingParam = i;
        startTransition();
    }

    /**
     * Resets both progress values before starting the thread, so the bar starts empty. The thread
     * ends by itself once paint clears loading.
     */
    private static void startLoading() {
        DataUtil.loadProgress = 0;
        loadProgressShown = 0;
        loading = true;
        // The thread runs this canvas's run method, which repaints while the main thread does the
        // loading work.
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void showLoading() {
        startLoading();
    }

    public static void showLoadingScreen() {
        startLoading();
    }

    /**
     * Draws image 0 across the screen and then a bar cut from image 1 whose width grows with
     * loadProgressShown.
     */
    private static void drawLoading(Graphics graphics) {
        if (clearLoadingBackground) {
            fillScreen(graphics, -16777216);
        }
        loadImages.drawRegion(graphics, 0, 0, 0, screenWidth, screenHeight, 0, 3);
        // The bar is 77 pixels wide at 100 percent; at 50 it is 77 * 50 / 100 = 38 pixels.
        DataUtil.drawRegion(graphics, loadImages.images[1], 0 + ((screenWidth - loadImages.getImageWidth(0)) >> 1) + 4, 0 + ((screenHeight - loadImages.getImageHeight(0)) >> 1) + loadImages.getImageHeight(1), (77 * loadProgressShown) / 100, loadImages.getImageHeight(1), 0);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Works at the pace of frameDelay and ends when paint sets loading to false after the
        // shown progress reaches 100.
        long currentTimeMillis = System.currentTimeMillis();
        while (loading) {
            // Closes a quarter of the gap each tick, at least 1. From 0 toward 40 it shows 10,
            // then 17, then 22, and the clamp below stops it at the target.
            loadProgressShown += Math.max(1, (DataUtil.loadProgress - loadProgressShown) >> 2);
            if (loadProgressShown > DataUtil.loadProgress) {
                loadProgressShown = DataUtil.loadProgress;
            }
            repaint();
            serviceRepaints();
            try {
                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                // Sleeps at least 1 ms even when a tick ran past frameDelay.
                Thread.sleep(Math.max(1L, frameDelay - elapsed));
            } catch (InterruptedException e) {
            }
            currentTimeMillis = System.currentTimeMillis();
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void paint(Graphics graphics) {
        // The clip is reset to the full screen first, because the previous paint or the loading
        // bar may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        int top = 0;
        if (screenHeight < screenHeight) {
            top = (screenHeight - screenHeight) >> 1;
            graphics.fillRect(0, 0, screenWidth, top);
            graphics.fillRect(0, screenHeight + top, screenWidth, (screenHeight - screenHeight) - top);
        }
        if (screenWidth < screenWidth) {
            int left = (screenWidth - screenWidth) >> 1;
            graphics.fillRect(0, top, left, screenHeight);
            graphics.fillRect(left + screenWidth, top, (screenWidth - screenWidth) - left, screenHeight);
        }
        resetClip(graphics);
        // While loading, only the loading screen is drawn and the transition does not advance.
        if (loading) {
            drawLoading(graphics);
            // This is the only place loading is cleared, which ends the loading thread and lets
            // the main loop resume updates.
            if (loadProgressShown >= 100) {
                loading = false;
            }
            return;
        }
        if (currentScreen != null) {
            currentScreen.draw(graphics);
        }
        if (showItems) {
            drawItems(graphics);
        }
        // The overlay is drawn after the screen and items. State 2 grows it with transitionStep,
        // and state 1 shrinks it using transitionLength - transitionStep.
        if (transitionState != 0) {
            switch (transitionType) {
                case 0: {
                    // Blocks on a 16-pixel grid grow from their cell centres. With length 8 and
                    // step 4 each block is 8 pixels wide, inset 4 from its cell.
                    int size = 16 * (transitionState == 2 ? transitionStep : transitionLength - transitionStep) / transitionLength;
                    for (int row = screenHeight / 16; row >= 0; row--) {
                        for (int col = screenWidth / 16; col >= 0; col--) {
                            DataUtil.fillRect(graphics, (col * 16) + ((16 - size) / 2), (row * 16) + ((16 - size) / 2), size, size, transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    // Two bars close in from top and bottom. At the last step each is
                    // (screenHeight + 1) / 2 high, for example 160 on a 320 screen, so together
                    // they cover it.
                    int barHeight = ((screenHeight + 1) * (transitionState == 2 ? transitionStep : transitionLength - transitionStep)) / (transitionLength << 1);
                    DataUtil.fillRect(graphics, 0, 0, screenWidth, barHeight, transitionColor);
                    DataUtil.fillRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, transitionColor);
                    break;
                }
                case 2: {
                    int barWidth = ((screenWidth + 1) * (transitionState == 2 ? transitionStep : transitionLength - transitionStep)) / (transitionLength << 1);
                    DataUtil.fillRect(graphics, 0, 0, barWidth, screenHeight, transitionColor);
                    DataUtil.fillRect(graphics, screenWidth - barWidth, 0, barWidth, screenHeight, transitionColor);
                    break;
                }
                case 3:
                    // Fades by alpha: the top byte is 255 * step / length, so at step 5 of 10 it
                    // is 127.
                    DataUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight, ((255 * (transitionState == 2 ? (int) transitionStep : transitionLength - transitionStep)) / transitionLength) << 24 | (transitionColor & 0xffffff));
                    break;
                case 4: {
                    int arcWidth;
                    int scaledHeight;
                    int progress;
                    // An ellipse grows from the centre. At the last step it is 1.5 times the
                    // screen in each direction, and the corners lie inside it because (1 / 1.5)² *
                    // 2 is about 0.89.
                    if (transitionState == 1) {
                        arcWidth = screenWidth * 3 * (transitionLength - transitionStep) / (transitionLength << 1);
                        scaledHeight = screenHeight * 3;
                        progress = transitionLength - transitionStep;
                    } else {
                        arcWidth = screenWidth * 3 * transitionStep / (transitionLength << 1);
                        scaledHeight = screenHeight * 3;
                        progress = transitionStep;
                    }
                    int arcHeight = scaledHeight * progress / (transitionLength << 1);
                    graphics.setColor(transitionColor);
                    graphics.fillArc(0 + ((screenWidth - arcWidth) >> 1), 0 + ((screenHeight - arcHeight) >> 1), arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: {
                    int strips = 10;
                    // The screen splits into strips of screenHeight / 10 pixels, with one more
                    // strip when that leaves a remainder. Example: 325 gives 32-pixel strips and
                    // 11 strips.
                    int stripHeight = screenHeight / 10;
                    if (stripHeight * 10 < screenHeight) {
                        strips++;
                    }
                    for (int strip = 0; strip <= strips; strip++) {
                        // Strip n starts filling at step n, so the strips fill in turn. With 320
                        // pixels, 10 strips and length 16 the divisor is 6, so strip 0 is 32 * 6 /
                        // 6 = 32 pixels full at step 6.
                        int covered = (stripHeight * (transitionStep - strip)) / (transitionLength - strips);
                        if (transitionState == 1) {
                            DataUtil.fillRect(graphics, 0, covered + (strip * stripHeight), screenWidth, stripHeight - covered, transitionColor);
                        } else {
                            DataUtil.fillRect(graphics, 0, (strip * stripHeight), screenWidth, covered, transitionColor);
                        }
                    }
                    break;
                }
                case 6: {
                    int columns = 10;
                    int columnWidth = screenWidth / 10;
                    if (columnWidth * 10 < screenWidth) {
                        columns++;
                    }
                    for (int column = 0; column <= columns; column++) {
                        // Same staggered scheme as the strips, applied to vertical columns across
                        // screenWidth.
                        int covered = (columnWidth * (transitionStep - column)) / (transitionLength - columns);
                        if (transitionState == 1) {
                            DataUtil.fillRect(graphics, covered + (column * columnWidth), 0, columnWidth - covered, screenHeight, transitionColor);
                        } else {
                            DataUtil.fillRect(graphics, (column * columnWidth), 0, covered, screenHeight, transitionColor);
                        }
                    }
                    break;
                }
                default:
                    transitionState = 0;
                    break;
            }
            // The step is checked after drawing, so each phase shows length + 1 frames, including
            // the fully covered one. Finishing state 2 starts the uncovering phase.
            if (transitionStep >= transitionLength) {
                if (transitionState == 2) {
                    setTransition(1);
                    return;
                } else {
                    transitionState = 0;
                    return;
                }
            }
            // The cap keeps the step at transitionLength if it ever goes past it.
            transitionStep = (byte) (transitionStep + 1);
            if (transitionStep > transitionLength) {
                transitionStep = transitionLength;
            }
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void hideNotify() {
        // Pauses sound and the game when the canvas is hidden. showNotify does not unpause; it
        // only clears keys.
        Sound.pause();
        setPaused(true);
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void showNotify() {
        // Keys pressed while the canvas was hidden are dropped on return.
        if (on) {
            Sound.resume();
        }
        clearKeys();
    }

    /**
     * Asks DrawItem.resize for one more slot at the end and stores the item there, so new items
     * get the highest index.
     */
    private static void addItem(DrawItem drawItem) {
        int length = sprites.length;
        sprites = DrawItem.resize(sprites, length, 1);
        sprites[length] = drawItem;
    }

    public static final void placeItem(DrawItem drawItem, int width, int height, int x, int y, int w, int h, int anchor) {
        drawItem.setSize(width, height);
        drawItem.setPlacement(x, y, w, h, anchor);
        addItem(drawItem);
    }

    public static final void clearItems() {
        sprites = new DrawItem[0];
    }

    private static void removeItemAt(int i) {
        // Removal shifts later items down, which changes their indices; menu code that uses fixed
        // indices expects no removals.
        sprites = DrawItem.resize(sprites, i, -1);
    }

    public static final int removeItem(int i) {
        int index = indexOfItem(i);
        if (index >= 0) {
            removeItemAt(index);
        }
        return index;
    }

    private static DrawItem findItem(int i) {
        int index = indexOfItem(i);
        if (index < 0) {
            return null;
        }
        return sprites[index];
    }

    private static int indexOfItem(int i) {
        // Searches from the end, so when ids repeat the most recently added item is found.
        for (int index = sprites.length - 1; index >= 0; index--) {
            if (sprites[index].id == i) {
                return index;
            }
        }
        return -1;
    }

    private static void hideAllItems() {
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].visible = false;
        }
    }

    public static final boolean isBusy() {
        return false;
    }

    public static final void drawItems(Graphics graphics) {
        // Draws from the last item to the first, so earlier items are painted over later ones.
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i].draw(graphics);
        }
    }

    /**
     * When progressTo > progressFrom, load progress advances by 5, 30 and 30 percent of that span
     * and is finally set to progressTo. For 0..100 that gives 5, 35, 65, then 100. The loading
     * screen is started only when progressFrom is 0.
     */
    public static void initMenu(int menu, int progressFrom, int progressTo) {
        // Clears any previous menu items first, so the fixed sprite indices used by updateMenu and
        // setItemVisibility start from 0 on every call.
        resetMenu();
        int range = progressTo - progressFrom;
        boolean trackProgress = range > 0;
        if (trackProgress) {
            if (progressFrom == 0) {
                showLoading();
            }
            // Integer division applies: for 50 to 100 the span is 50, so this adds 2 and each 30
            // percent step adds 15.
            DataUtil.loadProgress += 5 * range / 100;
        }
        nextMenuState = (byte) 0;
        rootMenu = (byte) menu;
        currentMenu = rootMenu;
        selectedIndex = 0;
        previousMenu = rootMenu;
        previousIndex = 0;
        if (trackProgress) {
            DataUtil.loadProgress += 30 * range / 100;
        }
        DataUtil.openPak("/menu.pak");
        ImageSet imageSet = new ImageSet();
        for (int i = 0; i < 23; i++) {
            imageSet.add(DataUtil.loadImage(i));
        }
        DataUtil.closePak();
        DataUtil.openPak("/title.pak");
        titleImages = new ImageSet();
        for (int i = 0; i <= 2; i++) {
            titleImages.add(DataUtil.loadImage(i));
        }
        DataUtil.closePak();
        if (trackProgress) {
            DataUtil.loadProgress += 30 * range / 100;
        }
        DataUtil.setFontSize(8);
        // Every entry sprite gets the size of image 3 and the same anchor point at the bottom
        // centre, so only the visible one shows there.
        int itemWidth = imageSet.getImageWidth(3);
        int itemHeight = imageSet.getImageHeight(3);
        menuX = 0 + (screenWidth >> 1);
        menuY = 0 + screenHeight - 42;
        // Entry image i gets id -i, so indexOfItem finds it by negated code, while menu code
        // indexes sprites directly by code.
        for (int i = 0; i < 21; i++) {
            placeItem(new DrawItem(-i, imageSet.images[i]), itemWidth, itemHeight, menuX, menuY, 0, 0, 3);
        }
        int arrowWidth = imageSet.getImageWidth(18);
        int arrowHeight = imageSet.getImageHeight(18);
        // The arrows are placed beside sprite 2's box; updateMenu then moves them every frame
        // around sprite 3 by a bounce offset.
        DrawItem anchorItem = sprites[2];
        placeItem(new DrawItem(DrawItem.ID_ARROW_LEFT, imageSet.images[18]), arrowWidth, arrowHeight, anchorItem.x, anchorItem.y, 0, anchorItem.height, 10);
        placeItem(new DrawItem(DrawItem.ID_ARROW_RIGHT, imageSet.images[18]), arrowWidth, arrowHeight, anchorItem.x + anchorItem.width, anchorItem.y, 0, anchorItem.height, 6);
        int softkeyWidth = imageSet.getImageWidth(21);
        int softkeyHeight = imageSet.getImageHeight(21);
        // 40 equals Graphics.BOTTOM | Graphics.RIGHT and 36 equals Graphics.BOTTOM |
        // Graphics.LEFT, placed within a full-screen box.
        placeItem(new DrawItem(DrawItem.ID_SOFTKEY_RIGHT, imageSet.images[21]), softkeyWidth, softkeyHeight, 0, 0, screenWidth, screenHeight, 40);
        placeItem(new DrawItem(DrawItem.ID_SOFTKEY_LEFT, imageSet.images[22]), softkeyWidth, softkeyHeight, 0, 0, screenWidth, screenHeight, 36);
        // One slot per submenuItems entry; buildMenus fills only the menus the current root needs.
        menus = new byte[submenuItems.length][];
        buildMenus();
        if (trackProgress) {
            DataUtil.loadProgress = progressTo;
        }
    }

    public static void resetMenu() {
        // Clearing menus and the item list together keeps stale sprites out of the next screen;
        // the main loop calls this before each new screen.
        menus = (byte[][]) null;
        clearItems();
    }

    private static void buildMenus() {
        // Root 0 and root 2 build different lists; menu 1 is built for every root.
        switch (rootMenu) {
            case 0:
                // Entry 4, which opens screen 10, is listed only when progress int 1 is not
                // negative; resetRecord sets it to -1.
                if (getProgressInt(1) < 0) {
                    menus[0] = new byte[]{3, 8, 10, 19, 20, 2};
                    break;
                }
                menus[0] = new byte[]{4, 3, 8, 10, 19, 20, 2};
                break;
            case 2:
                menus[2] = new byte[]{17, 5, 8, 1};
                break;
            default:
                break;
        }
        // Shows the entry for the current volume step. Rebuilding after each change updates it:
        // step 2 shows entry 13, and choosing it sets step 3, so the entry becomes 14.
        menus[1] = new byte[]{(byte) (11 + getSettingByte(0)), 0};
    }

    private static void menuAction(int i) {
        // Selecting the shown volume entry moves to the next step: 11 sets 1, 12 sets 2, 13 sets 3
        // and 14 wraps to 0. Codes with no case do nothing here, but updateMenu still returns
        // them.
        switch (i) {
            case 2:
                // Screen 0 has no case in the main loop, so this ends the game after the
                // transition.
                openScreen(0);
                return;
            case 4:
                openScreen(10);
                return;
            case 8:
                startTransition();
                nextMenuState = (byte) 1;
                return;
            case 9:
                startTransition();
                nextMenuState = (byte) 2;
                return;
            case 10:
                return;
            case 11:
                setSettingByte(0, 1);
                Sound.setVolume(33);
                settingsChanged = true;
                buildMenus();
                return;
            case 12:
                setSettingByte(0, 2);
                Sound.setVolume(66);
                settingsChanged = true;
                buildMenus();
                return;
            case 13:
                setSettingByte(0, 3);
                Sound.setVolume(100);
                settingsChanged = true;
                buildMenus();
                return;
            case 14:
                setSettingByte(0, 0);
                Sound.setVolume(0);
                settingsChanged = true;
                buildMenus();
                return;
            case 15:
            case 16:
                // Entry 15 stores 1 and entry 16 stores 0.
                setSettingByte(1, 16 - i);
                settingsChanged = true;
                buildMenus();
                return;
            case 19:
                DataUtil.openUrl(DataUtil.toText(DataUtil.loadPakEntry("/s.pak", 1)));
                return;
            case 20:
                new ScoreForm(4).show();
                break;
            default:
                break;
        }
    }

    /**
     * Hides every item, then shows the soft keys as asked. When withEntry is true it also shows the
     * selected entry and both arrows. All four fixed items placed by initMenu must exist.
     */
    private static void setItemVisibility(boolean rightSoftKey, boolean leftSoftKey, boolean withEntry) {
        // findItem returns null when an id is missing, so this needs the items from initMenu and
        // fails before initMenu has run.
        hideAllItems();
        findItem(DrawItem.ID_SOFTKEY_RIGHT).visible = rightSoftKey;
        findItem(DrawItem.ID_SOFTKEY_LEFT).visible = leftSoftKey;
        if (withEntry) {
            // Entry codes index sprites directly, so entry 13 shows sprites[13].
            sprites[menus[currentMenu][selectedIndex]].visible = true;
            findItem(DrawItem.ID_ARROW_LEFT).visible = true;
            findItem(DrawItem.ID_ARROW_RIGHT).visible = true;
        }
    }

    // Returns the chosen menu action, -2 when the root menu is left, or -1.
    public static int updateMenu() {
        // Applies a queued state once: it rebuilds visibility and, for states 1 and 2, creates a
        // new message box, dropping the old one.
        if (nextMenuState >= 0) {
            menuState = nextMenuState;
            nextMenuState = (byte) -1;
            messageBox = null;
            switch (menuState) {
                case 0:
                    setItemVisibility(true, true, true);
                    break;
                case 1:
                    setItemVisibility(false, true, false);
                    // The box is screenWidth - 4 wide and leaves sprites[0].height pixels free at
                    // the bottom.
                    messageBox = new MessageBox(0, screenWidth - 4, (screenHeight - 1) - sprites[0].height, -16777216, -1, 0, 0);
                    messageBox.setText(DataUtil.toText(DataUtil.loadPakEntry("/menu.pak", 23)));
                    break;
                case 2:
                    setItemVisibility(false, true, false);
                    messageBox = new MessageBox(2, screenWidth - 4, (screenHeight - 1) - sprites[0].height, -16777216, -1, 0, 0);
                    messageBox.setText(messageText);
                    messageBox.mode = 3;
                    break;
                default:
                    break;
            }
        }
        byte action = -1;
        switch (menuState) {
            case 0: {
                // Arrows sit bounce pixels outside sprite 3's edges. The offset follows
                // MathUtil.sin of frameCount, so it oscillates while the menu is idle.
                int bounce = 2 + (MathUtil.sin(DataUtil.frameCount << 10) * 2 >> 6);
                DrawItem anchorItem = sprites[3];
                DrawItem leftArrow = sprites[sprites.length - 4];
                DrawItem rightArrow = sprites[sprites.length - 3];
                leftArrow.x = (short) (anchorItem.x - leftArrow.width - bounce);
                rightArrow.x = (short) (anchorItem.x + anchorItem.width + bounce);
                // Back is key bit 65536, or the select mask when the selected entry is 0, so entry
                // 0 acts as a back entry. The select mask 393248 is 262144 + 131072 + 32.
                if (!isPressed(65536) && (menus[currentMenu][selectedIndex] != 0 || !isPressed(393248))) {
                    if (!isPressed(32832)) {
                        if (!isPressed(16400)) {
                            // Next is mask 32832 (32768 + 64) and previous is 16400 (16384 + 16);
                            // both wrap around the current list.
                            if (!isPressed(393248)) {
                                break;
                            }
                            boolean enteredSubmenu = false;
                            for (byte menu = 0; menu < submenuItems.length; menu++) {
                                // An entry equal to submenuItems[menu] opens that menu only if it
                                // was built. Otherwise the entry runs as an action.
                                if (menus[currentMenu][selectedIndex] == submenuItems[menu] && menus[menu] != null) {
                                    currentMenu = menu;
                                    selectedIndex = 0;
                                    enteredSubmenu = true;
                                    break;
                                }
                            }
                            nextMenuState = (byte) 0;
                            if (!enteredSubmenu) {
                                menuAction(action = menus[currentMenu][selectedIndex]);
                            }
                            break;
                        }
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = (byte) (menus[currentMenu].length - 1);
                        }
                        nextMenuState = (byte) 0;
                        break;
                    }
                    selectedIndex++;
                    if (selectedIndex >= menus[currentMenu].length) {
                        selectedIndex = 0;
                    }
                    nextMenuState = (byte) 0;
                    break;
                }
                // Back: save changed settings, then return to the parent menu.
                if (settingsChanged) {
                    settingsChanged = false;
                    saveRecord(0);
                }
                // Leaving the root only reports -2 and leaves the caller to act. Settings are
                // already saved above.
                if (currentMenu == rootMenu) {
                    action = -2;
                    break;
                }
                boolean found = false;
                byte menu = 0;
                // Finds the built menu that lists the current menu's opening entry and returns to
                // that entry. From menu 1 this finds code 10 in menu 0 and reselects it.
                while (true) {
                    if (menu >= menus.length) {
                        return action;
                    }
                    if (menus[menu] != null) {
                        for (byte index = 0; index < menus[menu].length; index++) {
                            // Menus whose submenuItems slot is -1 are never entered as submenus,
                            // because built entry codes are not negative.
                            if (menus[menu][index] == submenuItems[currentMenu]) {
                                currentMenu = menu;
                                selectedIndex = index;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            nextMenuState = (byte) 0;
                            return action;
                        }
                    }
                    menu++;
                }
            }
            case 1:
            case 2:
                messageBox.update();
                // Only the back key leaves a message. The transition starts at once, and the list
                // reappears through nextMenuState 0.
                if (!isPressed(65536)) {
                    break;
                }
                startTransition();
                nextMenuState = (byte) 0;
                break;
            default:
                break;
        }
        return action;
    }

    public static void drawMenu(Graphics graphics) {
        // The entry list is drawn by drawItems in paint, so only the message states draw here:
        // title image 2 stretched to the screen, then the box.
        switch (menuState) {
            case 0:
            case 3:
            case 4:
                return;
            case 1:
            case 2:
                DataUtil.drawRegion(graphics, titleImages.images[2], 0, 0, screenWidth, screenHeight, 0);
                messageBox.paint(graphics, 2, 0);
                break;
            default:
                break;
        }
    }

    public static void setEffectOrigin(int x, int y) {
        effectX = x;
        effectY = y;
    }

    // Draws the queued effects and drops those whose lifetime has run out.
    public static void drawEffects(Graphics graphics) {
        // Walks backwards so removing an expired effect does not shift effects not yet visited.
        for (int i = effects.length - 1; i >= 0; i--) {
            int[] effect = effects[i];
            // An effect with 3 frames left is drawn on three calls and removed on the fourth.
            if (effect[1] <= 0) {
                effects = DataUtil.resize(effects, i, -1);
            } else {
                switch (effect[0]) {
                    case 0:
                        DataUtil.drawLine(graphics, effectX + effect[2], effectY + effect[3], effectX + effect[4], effectY + effect[5], effect[6]);
                        break;
                    case 1:
                        DataUtil.drawZigzag(graphics, effectX + effect[2], effectY + effect[3], effectX + effect[4], effectY + effect[5], 2, 4, 6, effect[6]);
                        break;
                    default:
                        break;
                }
                // Counting down in place changes the shared array, so every holder of this effect
                // sees the new count.
                effect[1]--;
            }
        }
    }
}
