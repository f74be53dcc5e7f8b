// Stand-in for the WMA 2.0 (JSR-205) MessageConnection interface: the members MmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
