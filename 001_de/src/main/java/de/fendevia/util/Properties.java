package de.fendevia.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Properties extends Hashtable {
    
    /**
     * Reads the complete Properties file and stores the key/value pairs like a HashMap
     * @param is stream to read from; nothing is read if null
     * @throws IOException If the header is not 'PROP' or reading fails
     */
    public final void load(InputStream is) throws IOException {
        if(null == is)
            return;
        
        DataInputStream dis = new DataInputStream(is);
        
        // The header is the big-endian int of the ASCII bytes 'P','R','O','P', which is
        // 0x50524F50.
        if (('P'<<24 | 'R'<<16 | 'O'<<8 | 'P'<<0)  != dis.readInt())
            throw(new IOException("Properties.load(InputStream): FOURCC is not 'PROP'"));
        
        // count pairs of modified-UTF strings follow, key first. A later duplicate key overwrites
        // the earlier one, and a negative count reads nothing.
        int count = dis.readInt();
        for(int i = 0; i < count; i++)
            put(dis.readUTF(), dis.readUTF());
    }
    
    public final String getProperty(String key) {
        return (String) get(key);
    }
    
    public Properties() {}
    
    public Properties(int initialCapacity) {
        super(initialCapacity);
    }
}
