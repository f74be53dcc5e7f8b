package de.belvalio;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Utility for saving images to the phone's file system.
 * Tries each storage directory in turn and returns false if none can be written.
 */
public final class ImageExporter {

    private static boolean isImageName(String path) {
        return path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".jpg");
    }

    public static boolean saveImage(String filename, Image image) {
        boolean ok = false;
        if (image != null && isImageName(filename)) {
            Object io = null;
            OutputStream os = null;
            // Semicolon-separated list of directories to try in turn.
            String dirs = "C:/Data/Images";
            int ind = 0;
            while (ind < dirs.length()) {
                // Each pass takes the next entry up to ';' or the end, so with one entry the loop
                // runs once.
                int pos = dirs.indexOf(';', ind);
                if (pos < 0) {
                    pos = dirs.length();
                }
                try {
                    io = Connector.open("file:///" + dirs.substring(ind, pos) + "/" + filename, Connector.READ_WRITE);
                    // create() fails when the file already exists; that failure is ignored and the
                    // file is written anyway.
                    try {
                        ((FileConnection) io).create();
                    } catch (Exception e1) {
                    }
                    // An existing file is emptied first, so no old bytes remain after the image.
                    ((FileConnection) io).truncate(0);
                    os = ((FileConnection) io).openOutputStream();
                    ImageTools.encodeJpeg(image, os);
                    os.flush();
                    os.close();
                    ((FileConnection) io).close();
                    io = null;
                    // This is set only after the full write; any exception moves on to the next
                    // directory.
                    ok = true;
                    break;
                } catch (Exception e) {
                    // Whatever was opened is closed before the next directory is tried.
                    try {
                        if (os != null)
                            os.close();
                    } catch (Exception e2) {
                    }
                    try {
                        if (io != null)
                            ((FileConnection) io).close();
                    } catch (Exception e2) {
                    }
                }
                ind = pos + 1;
            }
        }
        return ok;
    }
}
