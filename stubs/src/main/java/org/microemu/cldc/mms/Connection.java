// Stand-in for a phone's MMS transport: MicroEmulator's Connector opens "mms://<address>" with the
// class org.microemu.cldc.<scheme>.Connection. send writes each message into the outbox folder named
// by the system property mms.outbox (default <java.io.tmpdir>/mms-outbox): one folder message-<n>
// holding message.txt (address, subject, one line per part) and each part's content as part<i>.<ext>.
// A message without a recipient ("mms://" alone) is refused as a phone refuses it.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Messages go to files, not a network, so any recipient that is non-null and not a bare scheme is
 * accepted without checking its address format.
 */
public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * Only the multipart type is accepted, whereas WMA's newMessage also creates text and binary
     * messages.
     */
    public Message newMessage(String type) {
        if (!MULTIPART_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type " + type);
        }
        Mms message = new Mms();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("Connection closed");
        }
        MultipartMessage mms = (MultipartMessage) message;
        if (mms.getAddress() == null || mms.getAddress().endsWith("://")) {
            throw new IllegalArgumentException("No recipient");
        }
        write(mms);
    }

    public void close() {
        address = null;
    }

    private static synchronized void write(MultipartMessage mms) throws IOException {
        File outbox = new File(System.getProperty("mms.outbox",
                new File(System.getProperty("java.io.tmpdir"), "mms-outbox").getPath()));
        File dir;
        int n = 1;
        while ((dir = new File(outbox, "message-" + n)).exists()) {
            n++;
        }
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        StringBuilder info = new StringBuilder();
        info.append("To: ").append(mms.getAddress()).append('\n');
        info.append("Subject: ").append(mms.getSubject()).append('\n');
        MessagePart[] parts = mms.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            String type = parts[i].getMIMEType();
            String ext = type.substring(type.indexOf('/') + 1);
            ext = ext.equals("jpeg") ? "jpg" : ext.equals("plain") ? "txt" : ext;
            String name = "part" + (i + 1) + "." + ext;
            info.append("Part: ").append(name).append("; type=").append(type)
                    .append("; id=").append(parts[i].getContentID())
                    .append("; location=").append(parts[i].getContentLocation())
                    .append("; encoding=").append(parts[i].getEncoding()).append('\n');
            writeFile(new File(dir, name), parts[i].getContent());
        }
        writeFile(new File(dir, "message.txt"), info.toString().getBytes("UTF-8"));
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static final class Mms implements MultipartMessage {

        private final Vector<MessagePart> parts = new Vector<MessagePart>();
        private String address;
        private String subject;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Parts are stored as given, with no check on duplicate content IDs or on total size, both
         * of which the real MultipartMessage rejects.
         */
        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            return parts.toArray(new MessagePart[parts.size()]);
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
