import javax.microedition.lcdui.Graphics;

public final class OptionsScreen implements GameScreen {
    public void init() { }
    public void update() { }
    public void draw(Graphics graphics) { }
}
