import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, the first one, made before the resources are loaded: it hands on to the main menu
 * (screen 2), whose opening loads them behind the loading screen.
 */
public final class MenuScreen implements GameScreen {
    public void init() {
        GameCanvas.openScreen(2);
    }

    public void update() {
    }

    public void draw(Graphics graphics) {
        GameCanvas.fillScreen(graphics, 0);
    }
}
