import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the score ranking's configuration: fetch() gives the SMS text prefix and the number
 * that ScoreForm sends the score to, from the MIDlet's descriptor (JAD) attributes Score-Prefix
 * and Score-Number; a missing attribute gives null.
 */
public final class SubmitConfig {
    private static MIDlet midlet;

    public SubmitConfig(MIDlet midlet) {
        SubmitConfig.midlet = midlet;
    }

    public static String[] fetch() {
        return new String[]{ midlet.getAppProperty("Score-Prefix"), midlet.getAppProperty("Score-Number") };
    }
}
