/*
 * Builds arrow images from pixel arrays on the first request for any of them and caches them in
 * static fields. buildImages makes the up arrow and a corner image from the arrays, then derives
 * the right, down and left arrows by turning the up arrow by 90, 180 and 270 degrees. Any getter
 * whose field is null runs the whole build, so one call fills all four arrows, and reset clears
 * them so the next getter rebuilds.
 */
package de.belvalio;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Generates arrow icon images at runtime from inline ARGB arrays.
 * Images are built lazily on first access and cached as static fields.
 */
public final class ArrowIcons {

    /**
     * upArrowPixels is read row by row with this width, so it must hold at least 15 × 8 = 120
     * entries.
     */
    private static int upArrowWidth = 15;
    private static int upArrowHeight = 8;
    private static int cornerArrowWidth = 10;
    private static int cornerArrowHeight = 10;
    private static int[] upArrowPixels = new int[]{0, 0, 0, 0, 0, 0, 0, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -256, -2147483648,
            0, 0, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -1, -1, -256, -2147483648, 0, 0, 0, 0, 0, -2147483648, -256, -1, -1, -1, -1,
            -1, -1, -1, -256, -2147483648, 0, 0, 0, -2147483648, -256, -256, -256, -256, -256, -256, -256, -256, -256, -256, -256, -2147483648, 0, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648,
            -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648};
    /**
     * Read as a 10 × 10 image, row by row, with each entry a packed ARGB value.
     */
    private static int[] cornerArrowPixels = new int[]{-2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -2147483648, -256, -256, -256, -256, -256, -256,
            -256, -2147483648, 0, -2147483648, -256, -1, -1, -1, -1, -256, -2147483648, 0, 0, -2147483648, -256, -1, -1, -1, -256, -2147483648, 0, 0, 0, -2147483648, -256, -1, -1, -256, -2147483648, 0, 0, 0, 0, -2147483648,
            -256, -1, -256, -2147483648, 0, 0, 0, 0, 0, -2147483648, -256, -256, -2147483648, 0, 0, 0, 0, 0, 0, -2147483648, -256, -2147483648, 0, 0, 0, 0, 0, 0, 0, -2147483648, -2147483648, 0, 0, 0, 0, 0, 0, 0, 0,
            -2147483648, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Image leftArrowImage = null;
    private static Image rightArrowImage = null;
    private static Image upArrowImage = null;
    private static Image downArrowImage = null;
    private static Image cornerArrowImage = null;

    /**
     * Since buildImages sets every image at once, a later call to another arrow getter finds its
     * field filled and skips the rebuild.
     */
    public static Image getLeftArrow() {
        if (leftArrowImage == null) {
            buildImages();
        }
        return leftArrowImage;
    }

    public static Image getUpArrow() {
        if (upArrowImage == null) {
            buildImages();
        }
        return upArrowImage;
    }

    public static Image getRightArrow() {
        if (rightArrowImage == null) {
            buildImages();
        }
        return rightArrowImage;
    }

    /**
     * The up arrow rotated by 180 degrees.
     */
    public static Image getDownArrow() {
        if (downArrowImage == null) {
            buildImages();
        }
        return downArrowImage;
    }

    private static void buildImages() {
        // Passing true makes createRGBImage keep each pixel's alpha byte, so fully transparent
        // pixels show the background through.
        upArrowImage = Image.createRGBImage(upArrowPixels, upArrowWidth, upArrowHeight, true);
        cornerArrowImage = Image.createRGBImage(cornerArrowPixels, cornerArrowWidth, cornerArrowHeight, true);

        // A 90 or 270 degree rotation swaps width and height, so both arrows are upArrowHeight wide,
        // and ItemStrip sizes its arrow bands from that.
        rightArrowImage = Image.createImage(upArrowImage, 0, 0, upArrowWidth, upArrowHeight, Sprite.TRANS_ROT90);
        // A 180 degree turn keeps the 15 × 8 size, so the down arrow matches the up arrow in both
        // dimensions.
        downArrowImage = Image.createImage(upArrowImage, 0, 0, upArrowWidth, upArrowHeight, Sprite.TRANS_ROT180);
        leftArrowImage = Image.createImage(upArrowImage, 0, 0, upArrowWidth, upArrowHeight, Sprite.TRANS_ROT270);

        Image.createImage(cornerArrowImage, 0, 0, cornerArrowWidth, cornerArrowHeight, Sprite.TRANS_ROT90);
        Image.createImage(cornerArrowImage, 0, 0, cornerArrowWidth, cornerArrowHeight, Sprite.TRANS_ROT180);
        Image.createImage(cornerArrowImage, 0, 0, cornerArrowWidth, cornerArrowHeight, Sprite.TRANS_ROT270);
    }

    /**
     * Nulls every cached image, so the next getter call rebuilds them all from the pixel arrays.
     */
    public static void reset() {
        leftArrowImage = null;
        rightArrowImage = null;
        upArrowImage = null;
        downArrowImage = null;
        cornerArrowImage = null;
    }
}
