import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/** Opens MicroEmulator's window (Main) on a JAD, then starts the suite's first MIDlet from the launcher list. */
public class Run {
    public static void main(String[] args) {
        Main.main(args);
        final MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        final Display display = Display.getDisplay(launcher);
        display.callSerially(new Runnable() { // after the launcher's list is shown
            public void run() {
                if (launcher instanceof CommandListener && display.getCurrent() instanceof List) {
                    ((CommandListener) launcher).commandAction(List.SELECT_COMMAND, display.getCurrent());
                }
            }
        });
    }
}
