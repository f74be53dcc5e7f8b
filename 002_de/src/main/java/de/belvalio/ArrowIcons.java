package de.belvalio;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Generates arrow icon images at runtime from inline ARGB arrays.
 * Images are built lazily on first access and cached as static fields.
 */
public final class ArrowIcons {

    /**
     * These dimensions must match the layout of the pixel arrays below; changing one without the
     * other distorts the image.
     */
    private static int iconWidth = 15;
    private static int iconHeight = 8;
    private static int arrowWidth = 10;
    private static int arrowHeight = 10;
    private static int[] iconPixels = new int[]{0, 0, 0, 0, 0, 0, 0, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -256, -2147483648,
            0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -1, -1, -256, -2147483648, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -1,
            -1, -1, -1, -256, -2147483648, 0, 0, 0, -2147483648, -256, -256, -256, -256, -256, -256, -256, -256, -256, -256, -256, -2147483648, 0, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648,
            -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648};
    private static int[] arrowPixels = new int[]{-2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -256, -256, -256, -256, -256, -256,
            -256, -2147483648, 0, -2147483648, -256, -1, -1, -1, -1, -256, -2147483648, 0, 0, -2147483648, -256, -1, -1, -1, -256, -2147483648, 0, 0, 0, -2147483648, -256, -1, -1, -256, -2147483648, 0, 0, 0, 0, -2147483648,
            -256, -1, -256, -2147483648, 0, 0, 0, 0, 0, -2147483648, -256, -256, -2147483648, 0, 0, 0, 0, 0, 0, -2147483648, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, -2147483648, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0,
            -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Image leftArrowImage = null;
    private static Image rightArrowImage = null;
    private static Image iconStrip = null;
    private static Image flippedIconImage = null;
    private static Image arrowStrip = null;

    public static Image getLeftArrow() {
        // Any getter builds all the images at once, so every cache is filled together.
        if (leftArrowImage == null) {
            buildImages();
        }
        return leftArrowImage;
    }

    public static Image getIconStrip() {
        if (iconStrip == null) {
            buildImages();
        }
        return iconStrip;
    }

    public static Image getRightArrow() {
        if (rightArrowImage == null) {
            buildImages();
        }
        return rightArrowImage;
    }

    /**
     * The base icon rotated by 180 degrees.
     */
    public static Image getFlippedIcon() {
        if (flippedIconImage == null) {
            buildImages();
        }
        return flippedIconImage;
    }

    private static void buildImages() {
        // The arrays are row-major and must hold at least width times height values. Alpha is
        // processed, so clear pixels stay transparent.
        iconStrip = Image.createRGBImage(iconPixels, iconWidth, iconHeight, true);
        arrowStrip = Image.createRGBImage(arrowPixels, arrowWidth, arrowHeight, true);

        // A 90 or 270 degree rotation swaps width and height, so both arrows are iconHeight wide,
        // and ItemStrip sizes its arrow bands from that.
        rightArrowImage = Image.createImage(iconStrip, 0, 0, iconWidth, iconHeight, Sprite.TRANS_ROT90);
        flippedIconImage = Image.createImage(iconStrip, 0, 0, iconWidth, iconHeight, Sprite.TRANS_ROT180);
        leftArrowImage = Image.createImage(iconStrip, 0, 0, iconWidth, iconHeight, Sprite.TRANS_ROT270);

        Image.createImage(arrowStrip, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT90);
        Image.createImage(arrowStrip, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT180);
        Image.createImage(arrowStrip, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT270);
    }

    public static void reset() {
        // The next getter rebuilds everything from the pixel arrays, which are kept.
        leftArrowImage = null;
        rightArrowImage = null;
        iconStrip = null;
        flippedIconImage = null;
        arrowStrip = null;
    }
}
