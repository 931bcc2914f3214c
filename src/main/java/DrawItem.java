import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image placed on the screen by GameCanvas (menu entries, arrows, soft keys). Ids 0 to -20 are
 * the menu entries; the fixed items below use ids of their own.
 */
public final class DrawItem {
    public static final int ID_ARROW_LEFT = 100, ID_ARROW_RIGHT = 101, ID_SOFTKEY_LEFT = 102, ID_SOFTKEY_RIGHT = 103;
    public static final int MENU_KEY = 104, PAUSE_KEY = 105, RESUME_KEY = 106, CONFIRM_KEY = 107, CANCEL_KEY = 108;
    public static final int SELECT_KEY = 109, BACK_KEY = 110;
    public int id;
    public short x, y;
    public int width, height;
    public boolean visible = true;
    private Image image;

    public DrawItem(int id, Image image) {
        this.id = id;
        this.image = image;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Places the item inside the rectangle by a Graphics anchor: HCENTER or RIGHT move it along x,
     * VCENTER or BOTTOM along y, otherwise it sits at the left or top edge. A rectangle of width 0
     * with RIGHT puts the item's right edge at x.
     */
    public void setPlacement(int x, int y, int w, int h, int anchor) {
        this.x = (short) DataUtil.alignX(x, w, width, anchor);
        this.y = (short) DataUtil.alignY(y, h, height, anchor);
    }

    public void draw(Graphics g) {
        if (visible) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A copy with count empty slots inserted at index, or with -count items removed from index.
     */
    public static DrawItem[] resize(DrawItem[] items, int index, int count) {
        DrawItem[] resized = new DrawItem[items.length + count];
        System.arraycopy(items, 0, resized, 0, index);
        if (count > 0) {
            System.arraycopy(items, index, resized, index + count, items.length - index);
        } else {
            System.arraycopy(items, index - count, resized, index, items.length - index + count);
        }
        return resized;
    }
}
