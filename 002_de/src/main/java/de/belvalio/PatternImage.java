package de.belvalio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import de.fendevia.state.State;
import javax.microedition.lcdui.Image;

/**
 * Character overlay image (hat, mask, or painting). Stores the rendered image
 * together with its position on screen and the asset data needed for
 * re-rendering after a resize.
 * The load()/release() pair keeps the full-resolution pixel data only while
 * it is needed for resizing.
 */
public final class PatternImage {

    /**
     * This is indexed by assetIndex - 1, while the State tables use assetIndex itself.
     */
    public static final String[] ASSET_PATHS = {"/hat.tom", "/mask.tom", "/paintings.tom"};

    Image image;
    int offsetX;
    int offsetY;

    int assetIndex;
    int flagIndex;
    int srcWidth;
    int srcHeight;
    int[] sourcePixels;
    int[] buffer;
    int minWidth;
    int minHeight;
    int maxWidth;
    int maxHeight;

    public PatternImage(int x, int y, int assetIndex, int flagIndex, Image image) {
        this.offsetX = x;
        this.offsetY = y;
        this.image = image;
        this.flagIndex = flagIndex;
        this.assetIndex = assetIndex;
        this.sourcePixels = null;
        this.buffer = null;
    }

    public final Image getImage() {
        return image;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getImageWidth() {
        return image != null ? image.getWidth() : 0;
    }

    public final int getImageHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Resizes the pattern image to the given dimensions (clamped between 10%
     * and 150% of the original). Does nothing unless load() was called.
     */
    public final void resize(int newWidth, int newHeight) {
        if (sourcePixels != null) {
            if (newWidth < minWidth) {
                newWidth = minWidth;
            }
            if (newHeight < minHeight) {
                newHeight = minHeight;
            }
            if (newWidth > maxWidth) {
                newWidth = maxWidth;
            }
            if (newHeight > maxHeight) {
                newHeight = maxHeight;
            }
            // Equal sizes skip the resample.
            if (newWidth != image.getWidth() || newHeight != image.getHeight()) {
                ImageTools.resamplePixels(sourcePixels, srcWidth, srcHeight, buffer, newWidth, newHeight, false);
                image = Image.createRGBImage(buffer, newWidth, newHeight, true);
            }
        }
    }

    /**
     * Unpacks the full-resolution RGB pixels from the asset and stores them
     * for later resizing. Sets min/max dimensions relative to the source size.
     */
    public final void load() {
        if (sourcePixels == null) {
            int[] flags = loadFlagPixels(flagIndex);
            LayeredImage layers = ImageTools.loadLayeredImage(ASSET_PATHS[assetIndex - 1]);
            sourcePixels = null;
            sourcePixels = layers.renderPixels(State.addColors[assetIndex], State.tintColors[assetIndex], State.highlightColors[assetIndex], State.opacities[assetIndex], flags, 0, 0, 128, 64);
            srcWidth = layers.getWidth();
            srcHeight = layers.getHeight();
            // These are integer limits. Example: a 128x64 source allows 12x6 up to 192x96.
            minWidth = srcWidth * 10 / 100;
            minHeight = srcHeight * 10 / 100;
            maxWidth = srcWidth * 150 / 100;
            maxHeight = srcHeight * 150 / 100;
            // The buffer is sized for the largest allowed image so resize() never reallocates;
            // 192x96 needs 18432 ints.
            buffer = new int[maxWidth * maxHeight];
        }
    }

    /**
     * Renders the pattern image once more at its current size and frees
     * the full-resolution pixel data.
     */
    public final void release() {
        if (sourcePixels != null) {
            int targetWidth = image.getWidth();
            int targetHeight = image.getHeight();
            ImageTools.resamplePixels(sourcePixels, srcWidth, srcHeight, buffer, targetWidth, targetHeight, true);
            image = Image.createRGBImage(buffer, targetWidth, targetHeight, true);
            // After this, resize() does nothing until load() is called again.
            sourcePixels = null;
            buffer = null;
            System.gc();
        }
    }

    /**
     * Reads one 4-bit flag image (128x64) from /flags.raw.
     * Per flag: 48 bytes RGB palette + 4096 bytes 4-bit indices = 4144 bytes.
     */
    public static int[] loadFlagPixels(int flagIndex) {
        InputStream in = Thread.currentThread().getClass().getResourceAsStream("/flags.raw");
        try {
            // flagIndex is 1-based; flag 3 skips 2 * 4144 = 8288 bytes.
            long skip = (flagIndex - 1) * 4144;
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0 && in.read() < 0) throw new IOException();
                skip -= n > 0 ? n : 1;
            }
            byte[] pal = new byte[48];
            byte[] idx = new byte[4096];
            DataInputStream din = new DataInputStream(in);
            din.readFully(pal);
            din.readFully(idx);
            in.close();
            // There are 16 palette entries, each forced fully opaque.
            int[] palette = new int[pal.length / 3];
            for (int p = 0; p < palette.length; p++) {
                int r = pal[p * 3 + 0] & 255;
                int g = pal[p * 3 + 1] & 255;
                int b = pal[p * 3 + 2] & 255;
                palette[p] = 0xFF000000 | r << 16 | g << 8 | b;
            }
            int[] pixels = new int[8192];
            for (int p = 0; p < pixels.length; p++) {
                int packed = idx[p >>> 1] & 255;
                // Even pixels take the high nibble and odd pixels the low nibble, so byte 0x3A
                // yields indices 3, then 10.
                pixels[p] = palette[packed >>> 4 - ((p & 1) << 2) & 0xF];
            }
            return pixels;
        } catch (IOException e) {
            // Callers get null on a read error.
            return null;
        }
    }
}
