// Stand-in for the PIM API (JSR-75) PIM: one contact list "Contacts", read when opened from the
// UTF-8 text file named by the system property pim.contacts, one contact a line:
// "Name;tel1,tel2;email1,email2" (numbers and e-mails optional). Empty when the property is unset.
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Unlike the real abstract PIM, whose instance the device supplies, this one is concrete and
 * rereads the contact file on every open, so each list is a fresh copy.
 */
public class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private static final String LIST_NAME = "Contacts";

    private static final PIM INSTANCE = new PIM();

    protected PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    /**
     * The mode is ignored here, so a write-only or invalid mode opens the same readable list,
     * where the real PIM checks it.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        Vector<Contact> contacts = new Vector<Contact>();
        String file = System.getProperty("pim.contacts");
        if (file != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    if (line.trim().length() > 0) {
                        contacts.addElement(new Entry(line.split(";", -1)));
                    }
                }
            } catch (IOException e) {
                throw new PIMException("Cannot read " + file + ": " + e);
            }
        }
        return new Entries(contacts);
    }

    private static final class Entries implements ContactList {

        private final Vector<Contact> contacts;

        Entries(Vector<Contact> contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.FORMATTED_NAME || field == Contact.TEL || field == Contact.EMAIL;
        }

        /**
         * Closing does nothing here: items still returns the contacts afterwards, whereas a closed
         * real list throws PIMException.
         */
        public void close() {
        }
    }

    private static final class Entry implements Contact {

        private final Hashtable<Integer, List<String>> fields = new Hashtable<Integer, List<String>>();

        Entry(String[] columns) {
            put(FORMATTED_NAME, columns, 0);
            put(TEL, columns, 1);
            put(EMAIL, columns, 2);
        }

        private void put(int field, String[] columns, int column) {
            String value = column < columns.length ? columns[column].trim() : "";
            if (value.length() > 0) {
                fields.put(field, Arrays.asList(field == FORMATTED_NAME ? new String[] {value} : value.split("\\s*,\\s*")));
            }
        }

        public String getString(int field, int index) {
            List<String> values = fields.get(field);
            if (values == null || index < 0 || index >= values.size()) {
                throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
            }
            return values.get(index);
        }
    }
}
