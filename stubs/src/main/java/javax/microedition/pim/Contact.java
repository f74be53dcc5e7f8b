// Stand-in for the PIM API (JSR-75) Contact interface: the fields and the getter ContactLoader uses.
package javax.microedition.pim;

public interface Contact {

    int EMAIL = 103;

    int FORMATTED_NAME = 105;

    int TEL = 115;

    /** Throws IndexOutOfBoundsException when the field has no value at index. */
    String getString(int field, int index);
}
