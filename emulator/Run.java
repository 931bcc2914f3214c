import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/**
 * Opens MicroEmulator's window (Main) on a JAD, then starts the suite's first MIDlet from the launcher list.
 * Before each key or mouse press it gives focus to a Form's item that MicroEmulator left unfocused (see focusItem).
 */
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
        // Listeners of the Toolkit see an event before the window's own key and mouse listeners do.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent e) {
                if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == MouseEvent.MOUSE_PRESSED) {
                    MIDletAccess midlet = MIDletBridge.getMIDletAccess();
                    DisplayAccess access = midlet == null ? null : midlet.getDisplayAccess();
                    if (access != null) focusItem(access.getCurrent());
                }
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * MicroEmulator 2.0.4's Form focuses its first focusable item only in showNotify, and only the first time it is
     * shown; an item appended while the Form is on screen (a TextField that replaces the text of a Form already shown)
     * never gets focus, neither from the arrow keys nor from a click, so it takes no input. deleteAll does not move the
     * focus either, so a removed TextField keeps the keys. This focuses the first focusable item of a Form whose
     * focused index names no focused item, as showNotify does (setFocus also makes it the input method's listener).
     */
    static void focusItem(Displayable current) {
        if (!(current instanceof Form)) return;
        Form form = (Form) current;
        try {
            Field index = Form.class.getDeclaredField("focusItemIndex");
            Method hasFocus = Item.class.getDeclaredMethod("hasFocus");
            Method focusable = Item.class.getDeclaredMethod("isFocusable");
            Method setFocus = Item.class.getDeclaredMethod("setFocus", boolean.class);
            index.setAccessible(true);
            hasFocus.setAccessible(true);
            focusable.setAccessible(true);
            setFocus.setAccessible(true);
            int focused = index.getInt(form);
            if (focused >= 0 && focused < form.size() && (Boolean) hasFocus.invoke(form.get(focused))) return;
            for (int i = 0; i < form.size(); i++) {
                if ((Boolean) focusable.invoke(form.get(i))) {
                    setFocus.invoke(form.get(i), true);
                    index.setInt(form, i);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
