import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    public int mode;
    public int spacing;
    public int fillColor;

    public MessageBox(int mode, int width, int height, int a, int b, int c, int align) { this.mode = mode; }
    public void setText(String text) { }
    public boolean update() { return true; }
    public void paint(Graphics g, int x, int y) { }
    public void paintIn(Graphics g, int x, int y, int w, int h, int anchor) { }
}
