/*
 * Fakes SMS sending for tests by registering itself with MicroEmulator as the handler for the
 * "sms" URL scheme until uninstall removes it. Each open call strips the scheme and returns a
 * connection bound to the remaining number. Messages from newMessage are plain text holders, and
 * send appends the bound number and payload to the service's shared list.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test only: an SMS service for MicroEmulator, which has none. While installed, the emulator's
 * Connector.open("sms://number") gives a MessageConnection whose send() succeeds and records
 * {number, text}. MicroEmulator picks a ConnectorDelegate per URL scheme (ImplFactory.registerGCF).
 */
public class TestSmsService extends ConnectorAdapter {
    /**
     * Shared by every connection this service opens; writers lock the list itself, so readers
     * should too.
     */
    public final List<String[]> sent = new ArrayList<>();

    public static TestSmsService install() {
        TestSmsService service = new TestSmsService();
        ImplFactory.registerGCF("sms", service);
        return service;
    }

    public void uninstall() {
        ImplFactory.unregistedGCF("sms", this);
    }

    @Override
    public Connection open(String name, int mode, boolean timeouts) {
        return new SmsConnection(name.substring("sms://".length()));
    }

    private class SmsConnection implements MessageConnection {
        private final String number;

        SmsConnection(String number) {
            this.number = number;
        }

        public Message newMessage(String type) {
            return newMessage(type, "sms://" + number);
        }

        /**
         * The type argument is ignored; the payload stays null until setPayloadText is called.
         */
        public Message newMessage(String type, String address) {
            Text text = new Text();
            text.address = address;
            return text;
        }

        public void send(Message message) {
            synchronized (sent) {
                // Records the connection's number, not the message's address; a message that is
                // not a TextMessage fails the cast.
                sent.add(new String[]{number, ((TextMessage) message).getPayloadText()});
            }
        }

        public int numberOfSegments(Message message) {
            // Reports one segment whatever the payload length.
            return 1;
        }

        public Message receive() {
            throw new UnsupportedOperationException();
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    private static class Text implements TextMessage {
        String address;
        String payload;

        public String getPayloadText() { return payload; }
        public void setPayloadText(String text) { payload = text; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return null; }
    }
}
