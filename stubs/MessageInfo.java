import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing provider's client: it gives the billing SMS lines and the ids that
 * GameCanvas2.startGame puts in the purchase SMS. Every value is the MIDlet's descriptor (JAD)
 * attribute named below; a missing attribute gives null.
 */
public final class MessageInfo {
    private static MIDlet midlet;

    public MessageInfo(MIDlet midlet) {
        MessageInfo.midlet = midlet;
    }

    /** Attributes Billing-Line-1 to Billing-Line-n: the SMS text prefix, then the number. */
    public static String[] getLines(int n) {
        String[] lines = new String[n];
        for (int i = 0; i < n; i++) {
            lines[i] = midlet.getAppProperty("Billing-Line-" + (i + 1));
        }
        return lines;
    }

    public static String getAppId() {
        return midlet.getAppProperty("Billing-App-Id");
    }

    public static String getVersion() {
        return midlet.getAppProperty("Billing-Version");
    }

    public static String getDeviceId() {
        return midlet.getAppProperty("Billing-Device-Id");
    }

    public static String getChannel() {
        return midlet.getAppProperty("Billing-Channel");
    }

    public static String getSerial() {
        return midlet.getAppProperty("Billing-Serial");
    }
}
