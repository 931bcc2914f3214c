import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DataUtil {
    public static MIDlet midlet;
    public static int loadProgress;
    public static int frameCount;
    public static int fontHeight;

    public static void openPak(String name) { }
    public static void closePak() { }
    public static Image loadImage(int index) { return null; }
    public static Image loadPakImage(String pak, int index) { return null; }
    public static byte[] loadPakEntry(String pak, int index) { return null; }
    public static String toText(byte[] data) { return null; }
    public static String loadText(String pak, int index) { return null; }
    public static String[] split(String text, char separator) { return null; }
    public static byte[] readRecordStore(int index) { return null; }
    public static void writeRecordStore(int index, byte[] data) { }
    public static int random(int min, int max) { return min; }
    public static int clamp(int value, int min, int max) { return value; }
    public static boolean hasFlag(int value, int flag) { return false; }
    public static int[][] resize(int[][] array, int index, int count) { return array; }
    public static short[][] resize(short[][] array, int index, int count) { return array; }
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) { }
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) { }
    public static void drawZigzag(Graphics g, int x1, int y1, int x2, int y2, int a, int b, int c, int color) { }
    public static void drawImage(Graphics g, Image image, int x, int y, int transform) { }
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform) { }
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) { }
    public static void drawNumber(Graphics g, ImageSet digits, char first, int gap, String text, int x, int y, int w, int h, int anchor) { }
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int color) { }
    public static void drawBackground(Graphics g, Image corner, Image border, int x, int y, int w, int h) { }
    public static void drawString(Graphics g, String text, int x, int y, int color, int a, int b) { }
    public static void setFontSize(int size) { }
    public static int stringWidth(String text) { return 0; }
    public static void openUrl(String url) { }
    public static int sendMessage(String text, String number) { return 0; }
    public static String encodeText(String text) { return null; }
}
