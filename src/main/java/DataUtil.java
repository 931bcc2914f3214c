import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared helpers: the pak files, records, random numbers, drawing with anchors and transforms,
 * and the platform services (links and SMS).
 */
public final class DataUtil {
    public static MIDlet midlet;
    /** Loading progress in percent; the loading screen ends once it shows 100. */
    public static int loadProgress;
    public static int frameCount;
    /** Height of the font that setFontSize chose. */
    public static int fontHeight;

    private static byte[][] pakEntries;
    private static Font font;
    private static final Random RANDOM = new Random();

    /**
     * Reads the whole pak into memory: [int count][count ints, the entry lengths][the entries].
     */
    private static byte[][] readPak(String name) {
        try {
            DataInputStream in = new DataInputStream(DataUtil.class.getResourceAsStream(name));
            byte[][] entries = new byte[in.readInt()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
            }
            for (int i = 0; i < entries.length; i++) {
                in.readFully(entries[i]);
            }
            in.close();
            return entries;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static void openPak(String name) {
        pakEntries = readPak(name);
    }

    public static void closePak() {
        pakEntries = null;
    }

    /** Image entry index of the open pak. */
    public static Image loadImage(int index) {
        return Image.createImage(pakEntries[index], 0, pakEntries[index].length);
    }

    public static Image loadPakImage(String pak, int index) {
        byte[] data = loadPakEntry(pak, index);
        return Image.createImage(data, 0, data.length);
    }

    /** One entry of the named pak; the open pak, if any, stays open. */
    public static byte[] loadPakEntry(String pak, int index) {
        return readPak(pak)[index];
    }

    public static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static String loadText(String pak, int index) {
        return toText(loadPakEntry(pak, index));
    }

    /**
     * Cuts text into lines at separator. A separator at the very end ends the last line rather
     * than starting an empty one, and one '\r' at a line's end is dropped.
     */
    public static String[] split(String text, char separator) {
        int count = 0;
        for (int start = 0; start < text.length(); count++) {
            int end = text.indexOf(separator, start);
            start = end < 0 ? text.length() : end + 1;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            int last = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines[i] = text.substring(start, last);
            start = end + 1;
        }
        return lines;
    }

    /** Record index i lives in record store "rec" + i as its record 1; null when there is none. */
    public static byte[] readRecordStore(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec" + index, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeRecordStore(int index, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("rec" + index, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /** Inserts count empty (null) slots at index, or removes -count slots from index. */
    public static int[][] resize(int[][] array, int index, int count) {
        int[][] result = new int[array.length + count][];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, count < 0 ? index - count : index, result, count < 0 ? index : index + count,
                array.length - index - (count < 0 ? -count : 0));
        return result;
    }

    /** As resize(int[][], ..) for short rows. */
    public static short[][] resize(short[][] array, int index, int count) {
        short[][] result = new short[array.length + count][];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, count < 0 ? index - count : index, result, count < 0 ? index : index + count,
                array.length - index - (count < 0 ? -count : 0));
        return result;
    }

    /**
     * Fills a rectangle with an ARGB colour. An alpha below 0xFF blends: the rows are drawn
     * through drawRGB with alpha processing.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * A lightning-like line: segments pieces whose inner corners jump up to amplitude px across
     * the line at random, each piece drawn thickness px thick.
     */
    public static void drawZigzag(Graphics g, int x1, int y1, int x2, int y2, int thickness, int amplitude,
            int segments, int color) {
        g.setColor(color);
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        int px = x1;
        int py = y1;
        for (int i = 1; i <= segments; i++) {
            int nx = x1 + (x2 - x1) * i / segments;
            int ny = y1 + (y2 - y1) * i / segments;
            if (i < segments) {
                if (steep) {
                    nx += random(-amplitude, amplitude);
                } else {
                    ny += random(-amplitude, amplitude);
                }
            }
            for (int t = 0; t < thickness; t++) {
                if (steep) {
                    g.drawLine(px + t, py, nx + t, ny);
                } else {
                    g.drawLine(px, py + t, nx, ny + t);
                }
            }
            px = nx;
            py = ny;
        }
    }

    /** Draws the image with its top-left corner at x, y after the Sprite transform. */
    public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Width of the image after the Sprite transform (the 90 degree ones swap the sides). */
    private static int transformedWidth(Image image, int transform) {
        return (transform & 4) != 0 ? image.getHeight() : image.getWidth();
    }

    private static int transformedHeight(Image image, int transform) {
        return (transform & 4) != 0 ? image.getWidth() : image.getHeight();
    }

    /** The left of a size-wide thing placed in x..x+w by the anchor's horizontal part. */
    static int alignX(int x, int w, int size, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + ((w - size) >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x + w - size : x;
    }

    static int alignY(int y, int h, int size, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + ((h - size) >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y + h - size : y;
    }

    /** Tiles the transformed image over the rectangle from its top-left, clipped to it. */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int tileW = transformedWidth(image, transform);
        int tileH = transformedHeight(image, transform);
        // Starts at the first tile that reaches into the clip.
        int left = x + (g.getClipX() - x) / tileW * tileW;
        int right = g.getClipX() + g.getClipWidth();
        int bottom = g.getClipY() + g.getClipHeight();
        for (int ty = y + (g.getClipY() - y) / tileH * tileH; ty < bottom; ty += tileH) {
            for (int tx = left; tx < right; tx += tileW) {
                drawImage(g, image, tx, ty, transform);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws the transformed image once, placed inside the rectangle by the Graphics anchor. */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h, int transform,
            int anchor) {
        drawImage(g, image, alignX(x, w, transformedWidth(image, transform), anchor),
                alignY(y, h, transformedHeight(image, transform), anchor), transform);
    }

    /**
     * Draws text's digits as images (character c is digits image c - first), gap px apart, the row
     * placed inside the rectangle by the Graphics anchor.
     */
    public static void drawNumber(Graphics g, ImageSet digits, char first, int gap, String text, int x, int y, int w,
            int h, int anchor) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            Image digit = digits.images[text.charAt(i) - first];
            width += digit.getWidth() + gap;
            height = Math.max(height, digit.getHeight());
        }
        int dx = alignX(x, w, width - gap, anchor);
        int dy = alignY(y, h, height, anchor);
        for (int i = 0; i < text.length(); i++) {
            Image digit = digits.images[text.charAt(i) - first];
            g.drawImage(digit, dx, dy, Graphics.TOP | Graphics.LEFT);
            dx += digit.getWidth() + gap;
        }
    }

    /** A frame thickness px wide along the inside of the rectangle. */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, thickness);
        g.fillRect(x, y + h - thickness, w, thickness);
        g.fillRect(x, y + thickness, thickness, h - (thickness << 1));
        g.fillRect(x + w - thickness, y + thickness, thickness, h - (thickness << 1));
    }

    /**
     * The title frame: the corner image mirrored into the four corners and the border image tiled
     * along the edges between them, turned for the sides.
     */
    public static void drawBackground(Graphics g, Image corner, Image border, int x, int y, int w, int h) {
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        int borderH = border.getHeight();
        drawImageRegion(g, corner, x, y, w, h, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(g, corner, x, y, w, h, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(g, corner, x, y, w, h, Sprite.TRANS_MIRROR_ROT180, Graphics.BOTTOM | Graphics.LEFT);
        drawImageRegion(g, corner, x, y, w, h, Sprite.TRANS_ROT180, Graphics.BOTTOM | Graphics.RIGHT);
        drawRegion(g, border, x + cornerW, y, w - (cornerW << 1), borderH, Sprite.TRANS_NONE);
        drawRegion(g, border, x + cornerW, y + h - borderH, w - (cornerW << 1), borderH, Sprite.TRANS_MIRROR_ROT180);
        drawRegion(g, border, x, y + cornerH, borderH, h - (cornerH << 1), Sprite.TRANS_ROT270);
        drawRegion(g, border, x + w - borderH, y + cornerH, borderH, h - (cornerH << 1), Sprite.TRANS_ROT90);
    }

    /**
     * Draws text in the setFontSize font and colour. anchor is a Graphics anchor (0 is
     * TOP|LEFT); the last argument is not used (the only caller passes 0).
     */
    public static void drawString(Graphics g, String text, int x, int y, int color, int anchor, int unused) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Chooses the system font of a Font size (8 small, 0 medium, 16 large). */
    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /** Sends text as an SMS to number; 1 when sent, 0 on any failure (also with no SMS service). */
    public static int sendMessage(String text, String number) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            } finally {
                connection.close();
            }
            return 1;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Eight hex digits of a 31-multiplier hash over the text's UTF-8 bytes. */
    public static String encodeText(String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        int hash = 0;
        for (int i = 0; i < data.length; i++) {
            hash = hash * 31 + (data[i] & 0xFF);
        }
        String hex = Integer.toHexString(hash);
        return "00000000".substring(hex.length()) + hex;
    }
}
