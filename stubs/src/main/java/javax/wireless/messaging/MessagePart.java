// Stand-in for the WMA 2.0 (JSR-205) MessagePart: the constructor MmsSender calls and the getters the mms:// stand-in reads.
package javax.wireless.messaging;

/**
 * Only the byte-array constructor and its getters; the real class also builds parts from a stream
 * or an array slice and offers getLength.
 */
public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("MIME type and content ID are required");
        }
        this.content = contents == null ? new byte[0] : (byte[]) contents.clone();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public byte[] getContent() {
        return (byte[]) content.clone();
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
