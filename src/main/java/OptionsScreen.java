import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen 2, the main menu: the title background with GameCanvas's menu over it. GameCanvas runs
 * every entry but new game, which starts here.
 */
public final class OptionsScreen implements GameScreen {
    public void init() {
        GameCanvas.initMenu(0, DataUtil.loadProgress, 100);
    }

    /**
     * New game (entry 3) starts from stage 0 with no score, on the story (state 8 of the game
     * screen).
     */
    public void update() {
        if (GameCanvas.updateMenu() == 3) {
            GameCanvas.setProgressInt(0, 0);
            GameCanvas.setProgressInt(3, 0);
            GameCanvas.switchScreen(6, 8);
        }
    }

    public void draw(Graphics graphics) {
        DataUtil.drawRegion(graphics, GameCanvas.titleImages.images[2], 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, Sprite.TRANS_NONE);
        GameCanvas.drawMenu(graphics);
    }
}
