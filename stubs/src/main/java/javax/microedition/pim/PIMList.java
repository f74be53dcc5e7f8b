// Stand-in for the PIM API (JSR-75) PIMList interface: the members ContactLoader calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
