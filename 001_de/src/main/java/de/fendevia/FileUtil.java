/*
 * Writes to the device file system through FileConnection URLs: ensureDirectory creates a
 * directory if absent, and saveImage creates or truncates a file and writes an image into it. Each
 * method closes what it opened and reports success as a boolean. Any exception is printed, the
 * connections are closed, and the method returns false.
 */
package de.fendevia;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * File handling utils.
 * 
 */
public final class FileUtil {

	public static final boolean ensureDirectory(String path) {
		FileConnection fc = null;

		if (path != null) {
			// FileConnection treats a URL ending in '/' as a directory, so the slash is added
			// before opening.
			if (!path.endsWith("/"))
				path += '/';
			try {
				fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
				if (!fc.exists())
					fc.mkdir();
				fc.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (fc != null)
						fc.close();
				} catch (Exception e2) {
				}
			}
		}
		return false;
	}

	public static final boolean saveImage(String filename, Image image) {
		FileConnection fc = null;
		OutputStream os = null;

		// Only names ending in .png, .gif or .jpg pass this check, and the match is
		// case-sensitive. Whatever the extension, the bytes come from writeGifImage.
		if (image != null && isImageFile(filename)) {
			try {
				fc = (FileConnection) Connector.open(filename, Connector.READ_WRITE);
				// An existing file is truncated to zero first, so a shorter image leaves none of
				// the old bytes behind.
				if (!fc.exists())
					fc.create();
				else
					fc.truncate(0);
				ImageUtils.writeGifImage(os = fc.openOutputStream(), image, true);
				os.flush();
				os.close();
				fc.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (os != null)
						os.close();
				} catch (Exception e2) {
				}
				try {
					if (fc != null)
						fc.close();
				} catch (Exception e2) {
				}
			}
		}
		return false;
	}

	private static final boolean isImageFile(String filename) {
		return filename.endsWith(".png") || filename.endsWith(".gif") || filename.endsWith(".jpg");
	}

}
