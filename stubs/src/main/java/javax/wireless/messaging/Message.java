// Stand-in for the WMA 2.0 (JSR-205) Message interface: the members the code and the mms:// stand-in use.
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
