/*
 * Holds a positioned image whose pixels can be rebuilt and resized through a three-step cycle.
 * load renders source pixels from an element texture and a flag's palette pixels, using the
 * AppState colour tables at elementIndex, and sets size limits and a working buffer. resize
 * resamples those source pixels into the buffer and replaces the image, within 10% to 150% of the
 * source size. commit does a last resample at the image's current size, then frees the source and
 * the buffer. Before load and after commit, resize does nothing.
 */
package de.fendevia;

import de.brironor.state.AppState;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ElementSprite {

    int posX, posY;
    int elementIndex, flagIndex;
    /**
     * Size of the rendered source pixels, set by load; the displayed size is read from image by
     * getWidth and getHeight.
     */
    int width, height;
    int minWidth, minHeight;
    int maxWidth, maxHeight;
    Image image;
    /**
     * sourcePixels is the rendered texture and buffer the resample target; both are non-null only
     * between load and commit.
     */
    int[] sourcePixels, buffer;

    public ElementSprite(int x, int y, int elementIndex, int flagIndex,
            Image image) {
        this.posX = x;
        this.posY = y;
        this.image = image;
        this.flagIndex = flagIndex;
        this.elementIndex = elementIndex;
        this.sourcePixels = null;
        this.buffer = null;
    }

    public final Image getImage() {
        return image;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getWidth() {
        // Returns 0 while there is no image, and getHeight does the same.
        return image != null ? image.getWidth() : 0;
    }

    public final int getHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * The request is clamped into load's limits. For a 100x50 source the limits are 10x5 to
     * 150x75, so a request of 200x2 becomes 150x5.
     */
    public final void resize(int width, int height) {
        if (sourcePixels != null) {
            if (width < minWidth)
                width = minWidth;
            if (height < minHeight)
                height = minHeight;
            if (width > maxWidth)
                width = maxWidth;
            if (height > maxHeight)
                height = maxHeight;
            // Resampling runs only when the clamped size differs from the current image, and each
            // run starts from the untouched source pixels rather than from the previous result.
            if (width != image.getWidth() || height != image.getHeight()) {
                ImageUtils.resample(sourcePixels, this.width, this.height, buffer, width, height,
                        false);
                image = Image.createRGBImage(buffer, width, height, true);
            }
        }
    }

    public final void load() {
        // A second call before commit does nothing; after commit, load renders again from the
        // resources.
        if (sourcePixels == null) {
            Texture texture;
            int[] textureData;
            // Flag pixels are read before the texture and passed into render; if reading fails,
            // the null from loadFlagPixels is passed as is.
            textureData = loadFlagPixels(flagIndex);
            texture = ImageUtils.loadTexture("/element_" + elementIndex + ".tom");
            sourcePixels = null;
            // All four AppState tables are indexed by elementIndex, so it must be within each
            // table's length.
            sourcePixels = texture.render(AppState.lightingColors[elementIndex],
                    AppState.materialColors[elementIndex], AppState.maskColors[elementIndex],
                    AppState.alphaScales[elementIndex], textureData, 0, 0, 128, 64);
            width = texture.getWidth();
            height = texture.getHeight();
            // Integer percentages truncate: a width of 25 gives minWidth 2 and maxWidth 37.
            minWidth = width * 10 / 100;
            minHeight = height * 10 / 100;
            maxWidth = width * 150 / 100;
            maxHeight = height * 150 / 100;
            // The buffer is sized for the largest allowed image, so any clamped resize fits
            // without reallocating.
            buffer = new int[maxWidth * maxHeight];
        }
    }

    /**
     * The last resample passes true where resize passes false. The buffer is then wrapped as the
     * final image, and sourcePixels is nulled, which disables resize until load runs again.
     */
    public final void commit() {
        if (sourcePixels != null) {
            ImageUtils
                    .resample(sourcePixels, width, height, buffer, image.getWidth(),
                            image.getHeight(), true);
            image = Image.createRGBImage(buffer, image.getWidth(), image.getHeight(), true);
            sourcePixels = null;
            buffer = null;
            // Requests a collection so the dropped source and buffer arrays can be reclaimed.
            System.gc();
        }
    }

    /**
     * Each flag record is 4144 bytes: 48 palette bytes (16 RGB colours) followed by 4096 data
     * bytes. flag counts from 1. Returns null on an IOException.
     */
    public static final int[] loadFlagPixels(int flag) {
        // The leading slash makes the path absolute from the resource root.
        InputStream is = Thread.currentThread().getClass().getResourceAsStream("/flags.raw");
        try {
            // Skips the records before the wanted one; for flag 3 this is 2 * 4144 = 8288 bytes.
            long skip = (flag - 1) * 4144;
            while (skip > 0) {
                long skipped = is.skip(skip);
                // skip may return 0 without reaching the end of the stream. A single read then
                // separates a stalled skip from end of stream, which throws to the catch below and
                // yields null.
                if (skipped <= 0) {
                    if (is.read() < 0) throw new IOException();
                    skipped = 1;
                }
                skip -= skipped;
            }
            byte[] palette = new byte[48];
            byte[] data = new byte[4096];
            DataInputStream in = new DataInputStream(is);
            in.readFully(palette);
            in.readFully(data);
            is.close();

            // 48 palette bytes give 16 colours, each made fully opaque ARGB.
            int[] colors = new int[palette.length / 3];
            for (int i = 0; i < colors.length; i++) {
                int r = palette[i * 3 + 0] & 0xFF;
                int g = palette[i * 3 + 1] & 0xFF;
                int b = palette[i * 3 + 2] & 0xFF;
                colors[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }

            // Two 4-bit palette indices per byte, high nibble first
            int[] image = new int[8192];
            int p = 4;
            for (int i = 0; i < image.length; i++) {
                // An even i shifts by 4 and takes the high nibble, an odd i shifts by 0 and takes
                // the low one. For a byte 0x3A, pixel 0 gets colour 3 and pixel 1 colour 10. The
                // 4096 bytes give 8192 pixels, as many as the 128 by 64 area load passes to
                // render.
                image[i] = colors[(data[i >>> 1] & 0xFF) >>> (p - ((i & 1) << 2)) & 0x0F];
            }

            return image;
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException e2) {
            }
        }
        return null;
    }

}
