import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameScreen {
    public void init() { }
    public void update() { }
    public void draw(Graphics graphics) { }
}
