import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawItem {
    public static final int ID_ARROW_LEFT = 100, ID_ARROW_RIGHT = 101, ID_SOFTKEY_LEFT = 102, ID_SOFTKEY_RIGHT = 103;
    public static final int MENU_KEY = 104, PAUSE_KEY = 105, RESUME_KEY = 106, CONFIRM_KEY = 107, CANCEL_KEY = 108;
    public static final int TYPE_FIRST = 109, TYPE_SECOND = 110;
    public int id;
    public short x, y;
    public int width, height;
    public boolean visible = true;

    public DrawItem(int id, Image image) { this.id = id; }
    public void setSize(int w, int h) { }
    public void setPlacement(int x, int y, int w, int h, int anchor) { }
    public void draw(Graphics g) { }
    public static DrawItem[] resize(DrawItem[] items, int index, int count) { return items; }
}
