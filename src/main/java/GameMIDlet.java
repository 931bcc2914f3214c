import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the canvas and runs its main loop on a thread of its own. When the loop
 * ends the MIDlet destroys itself.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private Thread loop;

    protected void startApp() {
        if (loop == null) {
            DataUtil.midlet = this;
            // The Display is made here, on the thread that starts the MIDlet, not by the loop.
            Display.getDisplay(this);
            new GameCanvas();
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.quit = true;
    }

    public void run() {
        GameCanvas.instance.update();
        notifyDestroyed();
    }
}
