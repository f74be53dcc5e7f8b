/*
 * Pixel helpers working on ARGB int arrays: resampling images, blending a texture through
 * per-pixel maps, building vertical gradients, loading images and drawing regions. scaleImage
 * reads an image's pixels, resamples them with resamplePixels and builds a new image with alpha.
 * compositeLayers is the pixel engine behind LayeredImage, and encodeJpeg hands the image, the
 * number 93 and the stream to a new JpegEncoder.
 */
package de.belvalio;

import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageTools {   
    public static Image scaleImage(Image img, int newWidth, int newHeight, boolean reflection) {
        if (img != null) {
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            int[] inData = new int[imgWidth * imgHeight];
            img.getRGB(inData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            int[] outData = new int[newWidth * newHeight];
            
            resamplePixels(
                    inData, imgWidth, imgHeight, 
                    outData, newWidth, newHeight, reflection);
            return Image.createRGBImage(outData, newWidth, newHeight, true);
        } else {
            return null;
        }
    }
	
    public static void resamplePixels(
            int[] inData, int inWidth, int inHeight,
            int[] outData, int outWidth, int outHeight,
            boolean reflection) {
    	
        if (inData == null || outData == null) {
            return;
        }

        // step sizes in 20.12 fixed point
        int dx = ((inWidth - 1) << 12) / outWidth;
        int dy = ((inHeight - 1) << 12) / outHeight;

        // offset of the current output row
        int p = 0;
        int row1 = 0;
        int row2 = 0;
        int a1 = 0;
        int a2 = 0;

        // The flag named reflection selects bilinear filtering; false selects nearest neighbour.
        if (reflection) {
        	// bilinear interpolation of the four neighbouring pixels
        	int y = 0;
            for (int j = 0; j < outHeight; j++) {
            	int a = 0;
                for (int i = 0; i < outWidth; i++) {         	
                    row1 = a1 + (a >> 12);
                    int p0 = inData[row1];
                    int p1 = inData[row1 + 1];
                    row2 = row1 + inWidth;
                    int p2 = inData[row2];
                    int p3 = inData[row2 + 1];
                    // u and v are the 12-bit fractions across and down. Each channel is blended
                    // along the top and bottom rows, then between them. Example: with u = 2048 and
                    // channel values 0 and 255, the top row gives (255*2048)>>>12 = 127.
                    int u = a & 0xfff;
                    int umu = (1<<12) - u;
                    int v = y & 0xfff;
                    int vmv = (1<<12) - v;
                    // The alpha byte is shifted out with >>> so its sign bit does not leak into
                    // the blend.
                    int r = ((((( ((p0 & 0xff000000)>>>24) * umu + ((p1 & 0xff000000)>>>24) * u)>>>12) * vmv) + 
                            (((((p2 & 0xff000000)>>>24) * umu + ((p3 & 0xff000000)>>>24) * u)>>>12) * v))>>>12) << 24;        
                    r += (((( ((p0 & 0xff0000)>>>16) * umu + ((p1 & 0xff0000)>>>16) * u)>>>12) * vmv) + 
                            (((((p2 & 0xff0000)>>>16) * umu + ((p3 & 0xff0000)>>>16) * u)>>>12) * v))>>>12 << 16;
                    r += (((( ((p0 & 0xff00)>>>8) * umu + ((p1 & 0xff00)>>>8) * u)>>>12) * vmv) + 
                            (((((p2 & 0xff00)>>>8) * umu + ((p3 & 0xff00)>>>8) * u)>>>12) * v))>>>12 << 8;
                    r += (((( ((p0 & 0xff)) * umu + ((p1 & 0xff)) * u)>>>12) * vmv) + 
                            (((((p2 & 0xff)) * umu + ((p3 & 0xff)) * u)>>>12) * v))>>>12;
                    
                    outData[p + i] = r;
                    a += dx;
                }
                // Row j samples at j*dy because y advances only after the row, and a1 becomes the
                // start offset of the next source row. Since (outHeight-1)*dy stays below
                // (inHeight-1)<<12, row2 never passes the last row.
                a2 = y += dy;
                a1 = (a2>>12) * inWidth;
                p += outWidth;
            }
        } else {
            // nearest neighbour, sampled at pixel centres
            int a = 1<<11;
            int y = 1<<11;
            for (int j = 0; j < outHeight; j++) {
                a = 1<<11;
                for (int i = 0; i < outWidth; i++) {         
                    // Column i takes source column floor(0.5 + i*dx).
                    outData[p + i] = inData[a1 + (a >> 12)];
                    a += dx;
                }
                a2 = y += dy;
                a1 = (a2>>12) * inWidth;
                p += outWidth;
            }
        }
    }
    
    public static void encodeJpeg(Image image, OutputStream oStream)
            throws Exception {
        new JpegEncoder(image, 93, oStream);
    }  

    public static void compositeLayers(
            int width, int height, int[] dst,
            int addColor, byte[] xMap, byte[] yMap, byte[] tintMap, int tintColor, byte[] highlightMap, int highlightColor, byte[] alphaMap, int opacity,
            int imgW, int imgH, int xOffset, int yOffset, int[] img) {
        
        int[] xLookupTable = new int[256];
        int[] yLookupTable = new int[256];

        for (int i = 0; i < 256; ++i) {
            // Maps 0..255 onto 0..imgW-1, shifted by xOffset and wrapped. For example, imgW 64 and
            // xOffset 10 send 0 to 10 and 255 to 9.
            xLookupTable[i] = (i * (imgW - 1) / 255 + xOffset) % imgW;
        }       
        for (int i = 0; i < 256; ++i) {
        	// Premultiplied by imgW, so adding an x entry gives the pixel index.
        	yLookupTable[i] = ((i * (imgH - 1) / 255 + yOffset) % imgH) * imgW;
        }
        
        int addRed = (addColor & 0xff0000) >>> 16;
        int addGreen = (addColor & 0xff00) >>> 8;
        int addBlue = (addColor & 0xff) >>> 0;
        
        int tintRed = (tintColor & 0xff0000) >>> 16;
        int tintGreen = (tintColor & 0xff00) >>> 8;
        int tintBlue = (tintColor & 0xff) >>> 0;
        int highlightRed = (highlightColor & 0xff0000) >>> 16;
        int highlightGreen = (highlightColor & 0xff00) >>> 8;
        int highlightBlue = (highlightColor & 0xff) >>> 0;

        for (int y = 0; y < height; ++y) {
            int offset = y * width;
            for (int x = 0; x < width; ++x) {
                int p = offset + x;
                int cx = xMap[p] & 0xff;
                int cy = yMap[p] & 0xff;
                int tint = tintMap[p] & 0xff;
                int highlight = highlightMap[p] & 0xff;

                // Only the texture's RGB is used; its alpha byte is discarded.
                int pixel = img[yLookupTable[cy] + xLookupTable[cx]];
                int pixRed = (pixel & 0xff0000) >>> 16;
                int pixGreen = (pixel & 0xff00) >>> 8;
                int pixBlue = (pixel & 0xff) >>> 0;

                pixRed += addRed;
                pixGreen += addGreen;
                pixBlue += addBlue;

                // Each channel is scaled by the tint colour weighted by tintMap, then the
                // highlight colour weighted by highlightMap is added, all in 1/256 steps. Example:
                // red 200 with tint 255 at weight 255 gives 200*254>>>8 = 198. A highlight of 255
                // at weight 255 adds 254, and the sum is clamped to 255 below.
                pixRed = (pixRed * ((tintRed * tint) >>> 8) >>> 8) + ((highlightRed * highlight) >>> 8);
                pixGreen = (pixGreen * ((tintGreen * tint) >>> 8) >>> 8) + ((highlightGreen * highlight) >>> 8);
                pixBlue = (pixBlue * ((tintBlue * tint) >>> 8) >>> 8) + ((highlightBlue * highlight) >>> 8);

                // Alpha is not clamped; since alphaMap is at most 255, an opacity up to 256 keeps
                // it within 0..255.
                int alpha = (opacity * (alphaMap[p] & 0xff)) >>> 8;

                if (pixRed > 255) {
                    pixRed = 255;
                }
                if (pixGreen > 255) {
                    pixGreen = 255;
                }
                if (pixBlue > 255) {
                    pixBlue = 255;
                }               

                dst[p] = (alpha << 24) + (pixRed << 16) + (pixGreen << 8) + pixBlue;
            }
        }
    }
    
    public static Image createGradient(int startColor, int endColor, int w, int h) {
        int[] data = new int[w * h];
        int sR = (startColor >>> 16) & 0xff;
        int sG = (startColor >>> 8) & 0xff;
        int sB = (startColor >>> 0) & 0xff;
        int eR = (endColor >>> 16) & 0xff;
        int eG = (endColor >>> 8) & 0xff;
        int eB = (endColor >>> 0) & 0xff;
        int col = 0;
        int dR = eR - sR;
        int dG = eG - sG;
        int dB = eB - sB;
        // A single row takes the start colour.
        int steps = h > 1 ? h - 1 : 1;
        for (int y = 0; y < h; ++y) {
            // Dividing by h-1 makes the last row hit the end colour exactly: red going from 0 to
            // 255 over 5 rows gives 0, 63, 127, 191, 255.
            col = (sR + dR * y / steps) << 16 | (sG + dG * y / steps) << 8 | (sB + dB * y / steps) << 0;
            for (int x = 0; x < w; ++x) {
                data[x + y * w] = col;
            }
        }
        // The alpha bits stay zero, and the image is created opaque.
        return Image.createRGBImage(data, w, h, false);
    }
    
    public static Image loadImage(String path) {
        Image img;

        try {
            // Any failure, including a missing resource, returns null.
            img = Image.createImage(path);
        } catch (Exception e) {
            img = null;
        }

        return img;
    }
    
    public static LayeredImage loadLayeredImage(String path) {
        return LayeredImage.load(path);
    }
    
    public static void drawRegion(Graphics g, Image source,
            int x_src, int y_src,
            int width, int height,
            int x_dest, int y_dest, int anchor) {        
        // Draws without any rotation or mirroring.
        g.drawRegion(
                source, 
                x_src, y_src, width, height,
                Sprite.TRANS_NONE,
                x_dest, y_dest, anchor);
    }
}
