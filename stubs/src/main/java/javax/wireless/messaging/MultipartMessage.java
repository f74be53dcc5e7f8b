// Stand-in for the WMA 2.0 (JSR-205) MultipartMessage interface: the members MmsSender and the mms:// stand-in use.
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();

    String getSubject();

    void setSubject(String subject);
}
