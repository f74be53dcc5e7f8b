// Stand-in for the PIM API (JSR-75) PIMException.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
