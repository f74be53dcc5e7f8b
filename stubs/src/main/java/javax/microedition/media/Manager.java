// Stand-in for the MMAPI (JSR-135) Manager of a camera phone. It shadows MicroEmulator's own Manager
// (whose createPlayer(String) returns null): "capture://video" opens the camera stand-in, other
// locators and all streams throw MediaException, as on a phone without that codec.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import de.belvalio.stubs.CameraPlayer;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CameraPlayer();
        }
        throw new MediaException("No player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        throw new MediaException("Content type not supported: " + type);
    }
}
