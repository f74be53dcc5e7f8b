// Stand-in for the PIM API (JSR-75) ContactList interface.
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
