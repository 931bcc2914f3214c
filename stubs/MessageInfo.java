import javax.microedition.midlet.MIDlet;

public final class MessageInfo {
    public MessageInfo(MIDlet midlet) { }
    public static String[] getLines(int n) { return null; }
    public static String getAppId() { return null; }
    public static String getVersion() { return null; }
    public static String getDeviceId() { return null; }
    public static String getChannel() { return null; }
    public static String getSerial() { return null; }
}
