package de.fendevia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Miscellaneous image-related utility functions.
 */
public final class ImageUtils {

    /**
     * Increases/reduces an <code>Image</code>'s dimensions.
     * 
     * @param image the image to scale
     * @param newW the new width
     * @param newH the new height
     * @param interpolate whether to interpolate the scaled image
     * @return the scaled image
     */
    public final static Image scale(Image image, int newW, int newH, boolean interpolate) {
        if (image == null) return null;
        int origW = image.getWidth();
        int origH = image.getHeight();
        // getRGB returns ARGB values, and the result is created with alpha processing, so
        // transparency carries over.
        int pixels[] = new int[origW * origH];
        int newPixels[] = new int[newW * newH];
        image.getRGB(pixels, 0, origW, 0, 0, origW, origH);
        resample(pixels, origW, origH, newPixels, newW, newH, interpolate);
        return Image.createRGBImage(newPixels, newW, newH, true);
    }

    /**
     * Resamples (scales) an image.
     * 
     * @param source source image data
     * @param srcW source image width
     * @param srcH source image height
     * @param target output image data
     * @param dstW target image width
     * @param dstH target image height
     * @param interpolate whether to perform linear interpolation
     */
    public final static void resample(int[] source, int srcW, int srcH, int[] target, int dstW, int dstH, boolean interpolate) {
        int x, y;
        int dx, dy;
        int srcOffset = 0, srcRow = 0;
        int dstRow = 0;
        int ox = 0, xf = 0;
        int oy = 0, yf = 0;
        if (source == null || target == null) return;
        // Step sizes in 20.12 fixed point
        ox = ((srcW - 1) << 12) / dstW;
        oy = ((srcH - 1) << 12) / dstH;
        if (interpolate) {
            for (y = 0; y < dstH; ++y) {
                dstRow = y * dstW;
                xf = 0;
                for (x = 0; x < dstW; ++x) {
                    srcRow = (yf >> 12) * srcW;
                    srcOffset = (xf >> 12) + srcRow;
                    int c00 = source[srcOffset];
                    int c01 = source[srcOffset + 1];
                    int c10 = source[srcOffset + srcW];
                    int c11 = source[srcOffset + srcW + 1];
                    // Fractional weights out of 4096. xd and _1xd always sum to 4096, so a blend
                    // of two 255 values stays 255.
                    int xd = xf & 0x00000fff;
                    int _1xd = 0x00001000 - xd;
                    int yd = yf & 0x00000fff;
                    int _1yd = 0x00001000 - yd;
                    // The channel is shifted down with >>> so the alpha byte is treated as
                    // unsigned. 255 * 4096 still fits in an int.
                    int a0 = (((c00 & 0xff000000) >>> 24) * _1xd + ((c01 & 0xff000000) >>> 24) * xd) >>> 12;
                    int a1 = (((c10 & 0xff000000) >>> 24) * _1xd + ((c11 & 0xff000000) >>> 24) * xd) >>> 12;
                    int a = ((a0 * _1yd + a1 * yd) >>> 12) << 24;
                    int r0 = (((c00 & 0x00ff0000) >>> 16) * _1xd + ((c01 & 0x00ff0000) >>> 16) * xd) >>> 12;
                    int r1 = (((c10 & 0x00ff0000) >>> 16) * _1xd + ((c11 & 0x00ff0000) >>> 16) * xd) >>> 12;
                    int r = ((r0 * _1yd + r1 * yd) >>> 12) << 16;
                    int g0 = (((c00 & 0x0000ff00) >>> 8) * _1xd + ((c01 & 0x0000ff00) >>> 8) * xd) >>> 12;
                    int g1 = (((c10 & 0x0000ff00) >>> 8) * _1xd + ((c11 & 0x0000ff00) >>> 8) * xd) >>> 12;
                    int g = ((g0 * _1yd + g1 * yd) >>> 12) << 8;
                    int b0 =  ((c00 & 0x000000ff) * _1xd + (c01 & 0x000000ff) * xd) >>> 12;
                    int b1 =  ((c10 & 0x000000ff) * _1xd + (c11 & 0x000000ff) * xd) >>> 12;
                    int b =   ((b0 * _1yd + b1 * yd) >>> 12);
                    // The four channels occupy disjoint bytes and each is at most 255, so addition
                    // equals OR.
                    target[dstRow + x] = a + r + g + b;
                    xf += ox;
                }
                yf += oy;
            }
        } else {
            // Starting at 0x800 (one half) samples at pixel centres rather than left edges.
            dx = 0x00000800; dy = 0x00000800;
            for (y = 0; y < dstH; ++y) {
                dstRow = y * dstW;
                dx = 0x00000800;
                for (x = 0; x < dstW; ++x) {
                    srcOffset = srcRow + (dx >> 12);
                    target[dstRow + x] = source[srcOffset];
                    dx += ox;
                }
                dy += oy;
                // The source row for the next output row is computed at the end of the loop, so
                // the first output row always reads source row 0.
                srcRow = (dy >> 12) * srcW;
            }
        }
    }
    
    /**
     * Quantizes RGB image data down to a given number of distinct colors
     * using a 4-bit-per-channel frequency grid.
     * 
     * @param image source image data
     * @param width source image width
     * @param height source image height
     * @param colors number of colors for the quantized image (2..256)
     * @param palette palette for the quantized image
     * @return the image data (using the specified palette internally)
     */
    public final static byte[] quantize(int[] image, int width, int height, int colors, int[] palette) {
        // width * height must not exceed image.length; only colors is range-checked.
        if (image == null || colors < 2 || colors > 256) return null;
        int x, y;
        int c;
        // Frequency grid
        int[] histogram = new int[4096];
        // Quantized image
        byte[] imageq = new byte[width * height];
        byte nearest = 0x00;
        int br, bg, bb;
        int p;
        int r, g, b;
        int rr, rg, rb;
        int dist;
        // Bucket structure for colors
        final class ColorCount {
            /** Color component. */
            public int color;
            /** Frequency counter. */
            public int count;
            /** Constructor.
             * 
             * @param _color color component
             * @param _count frequency counter
             */
            ColorCount(int _color, int _count) { color = _color; count = _count; }
        }
        Vector sortedColors = new Vector();
        boolean found;
        // Nearest color map
        byte[] nearestTable = new byte[0x1000];
        int offset;
        int i;

        // Build grid
        offset = 0;
        for (y = 0; y < height; ++y) {
            for (x = 0; x < width; ++x) {
                r = (image[offset + x] >> 16) & 0xff;
                g = (image[offset + x] >> 8)  & 0xff;
                b = (image[offset + x] >> 0)  & 0xff;
                ++histogram[((b >> 4) & 0xf) + (((g >> 4) & 0xf) << 4) + (((r >> 4) & 0xf) << 8)];
            }
            offset += width;
        }
        
        // Sort the colors by descending frequency
        for (int k = 0; k < 4096; ++k) {
            if (histogram[k] <= 0) continue;
            found = false;
            // Scans from the end for the last entry with a strictly larger count and inserts after
            // it. The list stays in descending order, and among equal counts a later bucket lands
            // first.
            for (i = sortedColors.size() - 1; i >= 0; --i) {
                if (((ColorCount)sortedColors.elementAt(i)).count <= histogram[k]) continue;
                sortedColors.insertElementAt(new ColorCount(k, histogram[k]), i + 1);
                found = true;
                break;
            }
            if (!found) sortedColors.insertElementAt(new ColorCount(k, histogram[k]), 0);
        }
        
        // Clamp number of colors when less than available
        if (sortedColors.size() < colors) {
            colors = sortedColors.size();
        }
        
        // Determine nearest colors for the (potential) image colors
        for (int k = 0; k < sortedColors.size(); ++k) {
            c = ((ColorCount)sortedColors.elementAt(k)).color;
            // 0x10000 exceeds the largest possible squared distance, 3 * 15 * 15 = 675, so the
            // first candidate is always taken.
            dist = 0x10000;
            nearest = 0;
            // Only the first colors entries, the most frequent ones, are candidates. Because of
            // the <= test, ties go to the later, less frequent entry.
            for (i = 0; i < colors; ++i) {
                p = ((ColorCount)sortedColors.elementAt(i)).color;
                br = (c >> 8) & 0xf;
                bg = (c >> 4) & 0xf;
                bb = (c >> 0) & 0xf;
                rr = (p >> 8) & 0xf;
                rg = (p >> 4) & 0xf;
                rb = (p >> 0) & 0xf;
                rr -= br; rg -= bg; rb -= bb;
                if ((rr * rr + rg * rg + rb * rb) <= dist) {
                    // Indices 128..255 are stored as negative bytes, so readers must mask with
                    // 0xff.
                    nearest = (byte)i;
                    dist = rr * rr + rg * rg + rb * rb;
                }
            }
            // Buckets that never occur stay 0 in the table, but the second pass only looks up
            // buckets it counted.
            nearestTable[c] = nearest;
        }
        
        // Create quantized image according to nearest color table
        offset = 0;
        for (y = 0; y < height; ++y) {
            for (x = 0; x < width; ++x) {
                r = (image[offset + x] >> 16) & 0xff;
                g = (image[offset + x] >> 8)  & 0xff;
                b = (image[offset + x] >> 0)  & 0xff;
                nearest = nearestTable[((b >> 4) & 0xf) + (((g >> 4) & 0xf) << 4) + (((r >> 4) & 0xf) << 8)];
                imageq[offset + x] = nearest;
            }
            offset += width;
        }
        
        if (palette != null) {
            // A palette shorter than colors is filled only up to its own length.
            i = palette.length < colors ? palette.length : colors;
            for (int k = 0; k < i; ++k) {
                c = ((ColorCount)sortedColors.elementAt(k)).color;
                // The palette color is the bucket nibble shifted up, so the low nibble is zero.
                // For example, 0xF84 becomes 0xF08040.
                r = ((c >> 8) & 0xf) << 4;
                g = ((c >> 4) & 0xf) << 4;
                b = ((c >> 0) & 0xf) << 4;
                palette[k] = (r << 16) + (g << 8) + b;
            }
        }
        return imageq;
    }
    
    /**
     * Writes indexed image data to a stream as a GIF image.
     * 
     * @param stream output stream
     * @param indexImage quantized image data
     * @param palette color palette for the quantized indexed image
     * @param width image width
     * @param height image height
     * @param outputSubBlocks whether to LZW-compress the image data
     * @throws IOException in case of a stream I/O error
     */
    public final static void writeGif(OutputStream stream, byte[] indexImage, int[] palette, int width, int height, boolean outputSubBlocks) throws IOException {
        if (stream == null) return;
        if (indexImage == null) return;
        if (palette == null) return;
        
        int index;
        int r, g, b;
        int colorResolution = 0;
        
        byte[] signature = new byte[]{(byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38, (byte)0x37, (byte)0x61}; // 'GIF87a'
        int colorCount;
        
        // colorResolution is ceil(log2(palette.length)) - 1. A length of 256 gives 7 and a
        // 256-entry table, and a length of 5 gives 2 and 8 entries.
        for (int i = 0; i <= 8; ++i) {
            if ((1 << i) >= palette.length) {
                colorResolution = i - 1;
                break;
            }
        }
        // + binds tighter than <<, so this is 1 << (colorResolution + 1).
        colorCount = (1 << colorResolution + 1);
        
        // Signature ('GIF87a')
        stream.write(signature);

        // Screen descriptor
        stream.write(((width >> 0) & 0xff)); // Logical screen width
        stream.write(((width >> 8) & 0xff)); // Logical screen width
        stream.write(((height >> 0) & 0xff)); // Logical screen height
        stream.write(((height >> 8) & 0xff)); // Logical screen height
        // Bit 7 flags a global color table, bits 4-6 hold the color resolution, and bits 0-2 hold
        // the table size exponent. For colorResolution 7 this is 0xF7.
        stream.write((colorResolution + (colorResolution << 4) + 0x80)); // Packed fields
        stream.write(0x00); // Background colour index
        stream.write(0x00); // Pixel aspect ratio

        // Color palette
        for (int i = 0; i < colorCount; ++i) {
            // The table must hold exactly colorCount entries, so the unused slots are padded with
            // black.
            if (i < palette.length) {
                r = (palette[i] >> 16) & 0xFF;
                g = (palette[i] >> 8) & 0xFF;
                b = (palette[i] >> 0) & 0xFF;
                stream.write(r);
                stream.write(g);
                stream.write(b);
            } else {
                stream.write(0x00);
                stream.write(0x00);
                stream.write(0x00);
            }
        }

        // Encode image data
        stream.write(0x2C); // GIF image descriptor
        stream.write(0x00); // Image position
        stream.write(0x00); // Image position
        stream.write(0x00); // Image position
        stream.write(0x00); // Image position
        stream.write((width >> 0) & 0xFF); // Image width
        stream.write((width >> 8) & 0xFF); // Image width
        stream.write((height >> 0) & 0xFF); // Image height
        stream.write((height >> 8) & 0xFF); // Image height
        stream.write(0x00); // Packed field
        // The LZW minimum code size equals the bits per index, the same value given to the encoder
        // below.
        stream.write(colorResolution + 1); // Code size
        
        int clearCode = 1 << colorResolution + 1;
        int endCode   = clearCode + 1;
        // The encoder derives the same clear code, 1 << (colorResolution + 1), from this size.
        LzwEncoder encoder = new LzwEncoder(stream, colorResolution + 1);
        encoder.writeCode(clearCode);
        // This works out to (1 << k) - 2 with k = colorResolution + 1. For k = 8 that is 254 raw
        // codes before the table of a decoder would fill its 9-bit range.
        int codeCount = (1 << colorResolution + 1) * 2 - 2 - (1 << colorResolution + 1);
        for (int i = 0, n = width * height; n > 0; --n, ++i) {
            // Masking turns the signed byte back into an index below the clear code. For example,
            // byte -1 becomes 255 for k = 8.
            index = indexImage[i] & ((1 << (colorResolution + 1)) - 1);
            if (outputSubBlocks) {
                // LZW-compressed output
                encoder.encode((byte)index);
                continue;
            }
            // Uncompressed output: raw codes, cleared before the code size would grow
            encoder.writeCode(index);
            if (--codeCount <= 0) {
                encoder.writeCode(clearCode);
                codeCount = (1 << colorResolution + 1) * 2 - 2 - (1 << colorResolution + 1);
            }
        }
        if (outputSubBlocks) {
            encoder.finish();
        } else {
            encoder.writeCode(clearCode);
        }
        // After the final clear code the encoder is back at minCodeSize + 1 bits, the width a
        // decoder expects for this end code.
        encoder.writeCode(endCode);
        // Writes the partial last byte, the last sub-block and the zero-length block terminator.
        encoder.flush();

        stream.write(0x3B); // Write GIF terminator
    }

    /**
     * Writes an <code>Image</code> to a stream as a GIF image.
     * 
     * @param stream the output stream
     * @param image the image to write
     * @param outputSubBlocks whether to LZW-compress the image data
     * @throws IOException in case of a stream I/O error
     */
    public final static void writeGifImage(OutputStream stream, Image image, boolean outputSubBlocks) throws IOException {
        if (stream == null || image == null) return;
        int imageW, imageH;
        int[] imageRGB;
        byte[] indexImage;
        // Fresh int arrays are zero, so palette slots that quantize leaves unfilled are black.
        int[] colorTable = new int[256];
        imageW = image.getWidth();
        imageH = image.getHeight();
        imageRGB = new int[imageW * imageH];
        image.getRGB(imageRGB, 0, imageW, 0, 0, imageW, imageH);
        indexImage = ImageUtils.quantize(imageRGB, imageW, imageH, 256, colorTable);
        writeGif(stream, indexImage, colorTable, imageW, imageH, outputSubBlocks);
    }
    
    /**
     * Composites an image out of a texture.
     * 
     * @param width image width
     * @param height image height
     * @param image the image data
     * @param lightingColor color added to each texel
     * @param textureU texture lookup table, U coordinates
     * @param textureV texture lookup table, V coordinates
     * @param materialValue per-pixel intensity of the material color
     * @param materialColor material color the texels are modulated with
     * @param maskValue per-pixel intensity of the mask color
     * @param maskColor mask color added after modulation
     * @param alphaValue per-pixel alpha values
     * @param alphaScale alpha scale factor
     * @param textureWidth texture width
     * @param textureHeight texture height
     * @param scrollU horizontal texture offset in texels
     * @param scrollV vertical texture offset in texels
     * @param textureRGB the texture pixel data
     */
    public final static void composite(int width, int height,
            int[] image, int lightingColor,
            byte[] textureU, byte[] textureV, byte[] materialValue, int materialColor, byte[] maskValue, int maskColor, byte[] alphaValue, int alphaScale,
            int textureWidth, int textureHeight, int scrollU, int scrollV,
            int[] textureRGB)
    {

        int[] lutu = new int[256];
        int[] lutv = new int[256];
        
        // Map U values [0..255] to texture columns
        for (int i = 0; i < 256; ++i) {
            // Maps 0..255 across the texture width. For width 64, U = 255 gives column 63 before
            // scrolling. The % keeps the column below textureWidth for non-negative scrollU.
            lutu[i] = (((textureWidth - 1) * i) / 255 + scrollU) % textureWidth;
        }
        
        // Map V values [0..255] to texture row offsets
        for (int i = 0; i < 256; ++i) {
            lutv[i] = (((textureHeight - 1) * i) / 255 + scrollV) % textureHeight;
            // Stored as a row offset so a texel is found with a single addition in the pixel loop.
            lutv[i] *= textureWidth;
        }
            
        int rgb, r, g, b;
        int i;
        int address;
        int texU, texV;
        int maskR, maskG, maskB;
        int mix;
        int mask;
        int mr, mg, mb;
        int alpha;

        // Lighting color
        int addr = (lightingColor & 0x00ff0000) >>> 16;
        int addg = (lightingColor & 0x0000ff00) >>> 8;
        int addb = (lightingColor & 0x000000ff) >>> 0;
            
        // Material color
        int modr = (materialColor & 0x00ff0000) >>> 16;
        int modg = (materialColor & 0x0000ff00) >>> 8;
        int modb = (materialColor & 0x000000ff) >>> 0;
            
        // Mask color
        int maskr = (maskColor & 0x00ff0000) >>> 16;
        int maskg = (maskColor & 0x0000ff00) >>> 8;
        int maskb = (maskColor & 0x000000ff) >>> 0;
            
        for (int y = 0; y < height; ++y) {
            address = y * width;
            for (int x = 0; x < width; ++x) {
                i  = x + address;
                
                // Texel lookup
                texU = textureU[i] & 0xff;
                texV = lutv[textureV[i] & 0xff];
                rgb = textureRGB[texV + lutu[texU]];
                
                // Per-pixel values:  material/mask intensities [0..255]
                mix      = materialValue[i] & 0xff;
                mask     = maskValue[i] & 0xff;
                
                // Add the lighting color per channel
                r = ((rgb & 0x00ff0000) >>> 16) + addr;
                g = ((rgb & 0x0000ff00) >>> 8)  + addg;
                b = ((rgb & 0x000000ff) >>> 0)  + addb;
                
                // Material color, interpolation
                mr = (modr * mix) >>> 8;
                mg = (modg * mix) >>> 8;
                mb = (modb * mix) >>> 8;
                
                // Mask color, interpolation
                maskR = (maskr * mask) >>> 8;
                maskG = (maskg * mask) >>> 8;
                maskB = (maskb * mask) >>> 8;
                
                // Compositing
                r = ((r * mr) >>> 8) + maskR;
                g = ((g * mg) >>> 8) + maskG;
                b = ((b * mb) >>> 8) + maskB;
                    
                // Alpha compositing:  compute final alpha value
                alpha = (alphaScale * (alphaValue[i] & 0xff)) >>> 8;
                
                if (r > 0x000000ff) r = 0x000000ff;
                if (g > 0x000000ff) g = 0x000000ff;
                if (b > 0x000000ff) b = 0x000000ff;
                // The channels are clamped to 255, so the additions cannot carry into a
                // neighbouring byte.
                rgb = (alpha << 24) + (r << 16) + (g << 8) + b;
                
                image[i] = rgb;
            }
        }
    }

    /**
     * Creates a vertical gradient.
     * 
     * @param startColor the gradient start color
     * @param endColor the gradient end color
     * @param width the image width
     * @param height the image height
     * @return the gradient image
     */
    public final static Image createGradient(int startColor, int endColor, int width, int height) {
        int[] image = new int[width * height];
        int r, g, b;
        int dr, dg, db;
        int i = 0;
        int sr = (startColor >>> 16) & 0xFF;
        int sg = (startColor >>> 8)  & 0xFF;
        int sb = (startColor >>> 0)  & 0xFF;
        int er = (endColor   >>> 16) & 0xFF;
        int eg = (endColor   >>> 8)  & 0xFF;
        int eb = (endColor   >>> 0)  & 0xFF;
        dr = er - sr; dg = eg - sg; db = eb - sb;
        int steps = (height > 1) ? height - 1 : 1;
        for (int y = 0; y < height; ++y) {
            // Linear in y / (height - 1), so the first row is exactly startColor and the last
            // exactly endColor; a single row is startColor. For a black-to-0xFF0000 gradient with
            // height 5, row 2 has r = 255 * 2 / 4 = 127.
            r = (sr + (dr * y) / steps);
            g = (sg + (dg * y) / steps);
            b = (sb + (db * y) / steps);
            int c = (r << 16) | (g << 8) | (b << 0);
            for (int x = 0; x < width; ++x) {
                image[i + x] = c;
            }
            i += width;
        }
        // Created without alpha processing, so the gradient is opaque.
        return Image.createRGBImage(image, width, height, false);
    }

    /**
     * Loads an image and creates an <code>Image</code> object from it.
     * 
     * @param filename the image file name
     * @return the <code>Image</code> object or <code>null</code> on error
     */
    public static final Image loadImage(String filename){
        // Every failure, whether the resource is missing or the data undecodable, is reported as
        // null.
        try {
            return Image.createImage(filename);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Loads a {@link Texture}.
     * 
     * @param filename the file name containing the texture data
     * @return <code>Texture</code> object or <code>null</code> in case of an error
     */
    public static final Texture loadTexture(String filename) {
        return Texture.load(filename);
    }
}
