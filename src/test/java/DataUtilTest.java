import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/** DataUtil without a display: paks, texts, records, SMS, and drawing into a recording Graphics. */
public class DataUtilTest {
    static Image image(final int w, final int h) {
        return new Image() {
            public int getWidth() { return w; }
            public int getHeight() { return h; }
        };
    }

    static int pngInt(byte[] png, int at) {
        return (png[at] & 0xFF) << 24 | (png[at + 1] & 0xFF) << 16 | (png[at + 2] & 0xFF) << 8 | (png[at + 3] & 0xFF);
    }

    /** Records drawRegion/fillRect/drawRGB calls and keeps a clip. */
    static class Recorder extends Graphics {
        int cx = 0, cy = 0, cw = 240, ch = 320;
        List<String> calls = new ArrayList<String>();
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void clipRect(int x, int y, int w, int h) {
            int r = Math.min(cx + cw, x + w), b = Math.min(cy + ch, y + h);
            cx = Math.max(cx, x); cy = Math.max(cy, y); cw = r - cx; ch = b - cy;
        }
        public void setColor(int c) { }
        public void fillRect(int x, int y, int w, int h) { calls.add("fill " + x + "," + y); }
        public void drawImage(Image i, int x, int y, int a) { calls.add(x + "," + y); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { calls.add(x + "," + y); }
        public void drawRGB(int[] rgb, int o, int s, int x, int y, int w, int h, boolean alpha) { calls.add("rgb " + y + " " + alpha); }
    }

    @Test
    public void pakTextsHoldTheLinesTheirReadersIndex() {
        String[] labels = DataUtil.split(DataUtil.loadText("/s.pak", 2), '\n');
        assertTrue(labels.length >= 42);
        assertTrue(labels[21].startsWith("http://"));
        assertTrue(DataUtil.split(DataUtil.loadText("/s.pak", 0), '\n').length >= 6);
        for (int entry = 8; entry <= 10; entry++) {
            String[] lines = DataUtil.split(DataUtil.loadText("/talk.pak", entry), '\n');
            assertEquals(0, lines.length % 2);
            for (int i = 0; i < lines.length; i += 2) {
                assertTrue(Byte.parseByte(lines[i]) >= 0 && Byte.parseByte(lines[i]) <= 3);
            }
        }
        byte[] bar = DataUtil.loadPakEntry("/load.pak", 1);
        assertEquals(77, pngInt(bar, 16));
    }

    @Test
    public void openPakStaysOpenWhileAnotherPakIsRead() throws Exception {
        final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DeviceDisplay.class}, (p, m, a) -> image(pngInt((byte[]) a[0], 16), pngInt((byte[]) a[0], 20)));
        // Set straight into the field: setDevice would init the proxy and could not put back null.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Object device = field.get(null);
        field.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Device.class}, (p, m, a) -> display));
        try {
            DataUtil.openPak("/load.pak");
            assertTrue(DataUtil.loadText("/talk.pak", 7).length() > 0);
            assertEquals(77, DataUtil.loadImage(1).getWidth());
            DataUtil.closePak();
        } finally {
            field.set(null, device);
        }
    }

    @Test
    public void splitDropsCarriageReturnsAndATrailingSeparator() {
        assertArrayEquals(new String[] {"a", "", "b"}, DataUtil.split("a\r\n\nb\n", '\n'));
    }

    @Test
    public void randomIncludesBothEnds() {
        boolean low = false, high = false;
        for (int i = 0; i < 500; i++) {
            int r = DataUtil.random(2, 4);
            assertTrue(r >= 2 && r <= 4);
            low |= r == 2;
            high |= r == 4;
        }
        assertTrue(low && high);
    }

    @Test
    public void resizeInsertsEmptySlotsOrRemoves() {
        int[] a = {1}, b = {2}, c = {3};
        assertArrayEquals(new int[][] {a, null, null, b, c}, DataUtil.resize(new int[][] {a, b, c}, 1, 2));
        assertArrayEquals(new int[][] {a, c}, DataUtil.resize(new int[][] {a, b, c}, 1, -1));
        assertEquals(1, DataUtil.resize(new short[0][], 0, 1).length);
    }

    @Test
    public void recordsRoundTripAndAMissingOneIsNull() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> rms));
        try {
            assertNull(DataUtil.readRecordStore(3));
            DataUtil.writeRecordStore(3, new byte[] {1, 2});
            DataUtil.writeRecordStore(3, new byte[] {5});
            assertArrayEquals(new byte[] {5}, DataUtil.readRecordStore(3));
            // The settings record keeps its strings.
            GameCanvas.resetRecord(0);
            GameCanvas.stringData[0][11] = "kept";
            GameCanvas.saveRecord(0);
            GameCanvas.resetRecord(0);
            assertTrue(GameCanvas.loadRecord(0));
            assertEquals("kept", GameCanvas.stringData[0][11]);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    @Test
    public void sendMessageFailsWithNoSmsService() {
        assertEquals(0, DataUtil.sendMessage("SNOWSCORE 0 50", "12345"));
    }

    @Test
    public void encodeTextIsRepeatableHex() {
        String code = DataUtil.encodeText("SNOWSCORE 0 50");
        assertEquals(code, DataUtil.encodeText("SNOWSCORE 0 50"));
        assertTrue(code.matches("[0-9a-f]{8}"));
        assertNotEquals(code, DataUtil.encodeText("SNOWSCORE 0 51"));
    }

    @Test
    public void drawRegionTilesInsideTheRectangleAndRestoresTheClip() {
        Recorder g = new Recorder();
        g.setClip(0, 0, 30, 320);
        DataUtil.drawRegion(g, image(16, 10), 5, 5, 40, 10, 6);
        assertEquals("[5,5, 15,5, 25,5]", g.calls.toString());
        assertEquals(30, g.getClipWidth());
    }

    @Test
    public void anchorsPlaceImagesAndDigitRowsInTheRectangle() {
        Recorder g = new Recorder();
        DataUtil.drawImageRegion(g, image(20, 10), 0, 0, 100, 50, 0, 3);
        DataUtil.drawImageRegion(g, image(20, 10), 0, 0, 100, 50, 5, 40);
        ImageSet digits = new ImageSet();
        digits.add(image(10, 14));
        digits.add(image(10, 14));
        DataUtil.drawNumber(g, digits, '0', 2, "10", 0, 0, 100, 50, 40);
        assertEquals("[40,20, 90,30, 78,36, 90,36]", g.calls.toString());
    }

    @Test
    public void fillRectBlendsOnlyWhenAlphaIsBelowFull() {
        Recorder g = new Recorder();
        DataUtil.fillRect(g, 0, 0, 4, 2, 0xFF000000);
        DataUtil.fillRect(g, 0, 0, 4, 2, 0x80000000);
        assertEquals("[fill 0,0, rgb 0 true, rgb 1 true]", g.calls.toString());
    }
}
