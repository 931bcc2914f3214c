import javax.microedition.lcdui.Graphics;

/**
 * A screen run by GameCanvas: init when a parameter is handed over, update once a frame and draw
 * on every paint.
 */
public interface GameScreen {
    void init();

    void update();

    void draw(Graphics graphics);
}
