package de.fendevia.util;

import java.io.InputStream;

/**
 * Native resource loading class.
 */
public final class ResourceLoader {
    /**
     * The loader's singleton instance.
     */
    static ResourceLoader instance;
    
    /**
     * Creates a new <code>ResourceLoader</code> instance.
     */
    private ResourceLoader() {
    }
    
    /**
     * Retrieves an <code>InputStream</code> to the given resource.
     * @param resource The resource's path and filename.
     */
    private InputStream openResource(String resource) {
        // getResourceAsStream returns null if the resource is not found. Callers must check for
        // that.
        return this.getClass().getResourceAsStream(resource);
    }

    /**
     * Retrieves an <code>InputStream</code> to the given resource.
     * @param resource The resource's path and filename.
     * @return The result stream.
     */
    public static InputStream open(String resource) {
        // The instance is created lazily on first use and then reused for every later call.
        if (instance == null)
            instance = new ResourceLoader();
        return instance.openResource(resource);
    }
}
