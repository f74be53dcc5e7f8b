package de.fendevia.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Used for managing simple key-value pairs storing data.
 *
 * It extends Hashtable and introduces a String getProperty(String key) method
 * and a deserializing loader for FOURCC-identified property containers.
 */
public final class Properties extends Hashtable {

    /**
     * Constructs a Properties-object from a FOURCC-identified data
     * container. The FOURCC "PROP" specifies a container saving a single
     * Properties-object.
     *
     * @param is The input stream to create the Properties-object from. The
     *           containing properties-map consists of String-to-String mappings
     *           written out with the writeUTF()-method.
     */
    private static Properties readFrom(InputStream is)
            throws IOException {
        // Not reached through load, which rejects a null stream first.
        if (is == null)
            return new Properties();

        // The stream must start with this int. DataInputStream reads it big-endian.
        final DataInputStream dis;
        // Read out and check the container's FOURCC:
        if ((dis = new DataInputStream(is)).readInt() != 0x50524F50)
            throw new IOException("Properties.load(InputStream): FOURCC is not 'PROP'");

        // Retrieve the number of entries:
        final int size = dis.readInt();

        // Create the table and put the key-value pairs into it.
        final Properties p = new Properties((size * 3) / 2);
        // Capacity is 1.5 times the count: 10 entries give 15. A negative count makes the
        // Hashtable constructor throw. A duplicate key keeps its last value, and a short stream
        // makes readUTF throw.
        for (int i = 0; i < size; i++)
            p.put(dis.readUTF(), dis.readUTF());
        return p;
    }

    /**
     * Loads the given resource and creates a Properties object using the data
     * from the resource.
     *
     * @param resource The resource to be loaded.
     * @return A new Properties-object containing the data of the resource.
     */
    public static Properties load(String resource)
            throws IOException {
        InputStream is;
        if ((is = ResourceLoader.open(resource)) == null)
            throw new IOException("Properties.create: getResourceAsStream failed.");

        Properties p;
        try {
            p = Properties.readFrom(is);
        } finally {
            is.close();
        }
        return p;
    }

    /**
     * Returns the string property matching the specified key or null if it does
     * not exist.
     *
     * @param key The key.
     * @return The property's value.
     */
    public final String getProperty(String key) {
        // Throws ClassCastException if a non-String value was stored through Hashtable's put.
        return (String) get(key);
    }

    public Properties() {
    }

    /**
     * Used only by readFrom to presize the table.
     */
    private Properties(int capacity) {
        super(capacity);
    }
}
