/*
 * Builds four small arrow images from one ARGB pixel table and caches them in static fields. The
 * table is a 15 by 8 upward arrow, and build derives right, down and left by rotating it. Each
 * getter calls build when its own field is null, and build recreates all four. release clears the
 * cache, so the next getter call builds the images again.
 */
package de.fendevia;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Predefined small icons for quick use.
 * 
 */
public final class Icons {

	/**
	 * The table must hold iconWidth * iconHeight = 15 * 8 = 120 entries.
	 */
	private static int iconWidth = 15;
	private static int iconHeight = 8;

	// @formatter:off
	private static int[] pixels = new int[] {
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x80000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x80000000, 0xFFFFFF00, 0x80000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x80000000, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFF00, 0x80000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x000000, 0x80000000, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0x80000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x80000000, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0x80000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x80000000, 0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0x80000000, 0x000000, 0x000000,
		0x000000, 0x80000000, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00, 0x80000000, 0x000000,
		0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000, 0x80000000
	};
	// @formatter:on

	private static Image arrowLeft = null;
	/**
	 * Null until build runs and again after release; the getters test these fields to decide
	 * whether to build.
	 */
	private static Image arrowRight = null;
	private static Image arrowUp = null;
	private static Image arrowDown = null;

	public static final Image getArrowLeft() {
		// After release, the first call to any getter rebuilds all four images, not only the one
		// asked for.
		if (arrowLeft == null)
			build();
		return arrowLeft;
	}

	public static final Image getArrowUp() {
		if (arrowUp == null)
			build();
		return arrowUp;
	}

	public static final Image getArrowRight() {
		if (arrowRight == null)
			build();
		return arrowRight;
	}

	public static final Image getArrowDown() {
		if (arrowDown == null)
			build();
		return arrowDown;
	}

	/**
	 * Right, down and left are arrowUp turned 90, 180 and 270 degrees. The 90 and 270 results are
	 * 8 wide and 15 tall.
	 */
	public static final void build() {
		// The true flag keeps each entry's alpha byte, so the table's transparency survives into
		// the image.
		arrowUp = Image.createRGBImage(pixels, iconWidth, iconHeight, true);
		// Each rotated copy takes the whole arrowUp image as its source region, so arrowUp must be
		// created first.
		arrowRight = Image.createImage(arrowUp, 0, 0, iconWidth, iconHeight, Sprite.TRANS_ROT90);
		arrowDown = Image.createImage(arrowUp, 0, 0, iconWidth, iconHeight, Sprite.TRANS_ROT180);
		arrowLeft = Image.createImage(arrowUp, 0, 0, iconWidth, iconHeight,
				Sprite.TRANS_ROT270);
	}

	/**
	 * Only drops the references; the images can then be collected, and later getter calls rebuild
	 * them.
	 */
	public static final void release() {
		arrowLeft = null;
		arrowRight = null;
		arrowUp = null;
		arrowDown = null;
	}

}
