package de.belvalio;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the scene background. Supports three modes:
 * color fill with the image at the top left corner (0), centered image on
 * color fill (1), and tiled image starting at the scroll offset (2).
 */
public final class Backdrop {

    protected Image image;
    protected int mode;
    protected int color;
    protected int offsetX;
    protected int offsetY;

    /**
     * Creates an empty background (no image, black flood fill).
     */
    public Backdrop() {
        this.image = null;
        this.mode = 0;
        this.color = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Creates a background from a pre-made Image.
     */
    public Backdrop(Image image, int mode, int color) {
        this.image = image;
        this.mode = mode;
        this.color = color;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Creates a background by loading an image from the JAR resources.
     */
    public Backdrop(String imagePath, int mode, int color) {
        this.mode = mode;
        this.color = color;
        this.offsetX = 0;
        this.offsetY = 0;
        try {
            this.image = Image.createImage(imagePath);
        } catch (IOException ex) {
            // A missing resource leaves only the fill color in modes 0 and 1, and nothing at all
            // in mode 2.
            this.image = null;
        }
    }

    public final Image getImage() {
        return image;
    }

    /**
     * Sets the scroll offset used in tiled mode (mode 2).
     */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Draws the background onto the given graphics context within
     * the specified area (width x height).
     */
    public final void paint(Graphics g, int width, int height) {
        if (g != null) {
            // Any other mode draws nothing, and a null Graphics is ignored.
            switch (mode) {
                case 0:
                    // Flood the area with the fill color and draw the image at (0,0)
                    g.setColor(color);
                    g.fillRect(0, 0, width, height);
                    if (image != null) {
                        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 1:
                    // Flood the area, then draw the image centered
                    g.setColor(color);
                    g.fillRect(0, 0, width, height);
                    if (image != null) {
                        // The image is centered on the area, so a larger image overhangs evenly on
                        // all sides.
                        g.drawImage(image, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                case 2:
                    // Tile the image starting from the offset position
                    if (image != null) {
                        // Mode 2 skips the fill, so transparent pixels show whatever was drawn
                        // before.
                        int imgW = image.getWidth();
                        int imgH = image.getHeight();
                        // Only the offset's magnitude counts, so either sign shifts tiles left or
                        // up. Example: offset 5, image width 20 and area width 50 draw tiles at
                        // -5, 15 and 35.
                        for (int ty = -Math.abs(offsetY); ty < height; ty += imgH) {
                            for (int tx = -Math.abs(offsetX); tx < width; tx += imgW) {
                                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
