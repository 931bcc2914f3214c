import javax.microedition.midlet.MIDlet;

public final class SubmitConfig {
    public SubmitConfig(MIDlet midlet) { }
    public static String[] fetch() { return null; }
}
