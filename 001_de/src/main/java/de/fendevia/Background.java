/*
 * Paints a background into a width by height area from an optional image, a fill colour and an
 * integer mode. Mode 0 fills with the colour and then draws the image at the top-left corner. Mode
 * 1 fills the same way and centres the image. Mode 2 tiles the image, shifted by the offset. Any
 * other mode paints nothing.
 */
package de.fendevia;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {

	protected Image image;
	protected int mode;
	protected int color;
	protected int offsetX;
	protected int offsetY;

	public Background() {
		image = null;
		mode = 0;
		color = 0x000000;
		offsetX = 0;
		offsetY = 0;
	}

	public Background(Image image, int mode, int color) {
		this.image = image;
		this.mode = mode;
		this.color = color;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * If the resource fails to load, image stays null: modes 0 and 1 then paint only the colour,
	 * and mode 2 paints nothing.
	 */
	public Background(String resourcePath, int mode, int color) {
		this.mode = mode;
		this.color = color;
		offsetX = 0;
		offsetY = 0;
		try {
			image = Image.createImage(resourcePath);
		} catch (IOException e) {
			image = null;
		}
	}

	public final Image getImage() {
		return image;
	}

	public final void setOffset(int offX, int offY) {
		offsetX = offX;
		offsetY = offY;
	}

	public final void paint(Graphics g, int width, int height) {
		if (g != null) {
			switch (mode) {
			case 0: /* absolute origin */
				g.setColor(color);
				g.fillRect(0, 0, width, height);
				if (image != null)
					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 1: /* centered */
				g.setColor(color);
				g.fillRect(0, 0, width, height);
				if (image != null)
					g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER
							| Graphics.VCENTER);
				break;
			// This mode has no colour fill, so transparent pixels in the tiles show whatever was
			// drawn before.
			case 2: /* tiled */
				if (image != null) {
					int w = image.getWidth();
					int h = image.getHeight();
					// The grid starts at minus the absolute offset, so an offset of 5 and one of
					// -5 both shift the tiles 5 px up or left. With offsetX 5 and 32 px tiles,
					// columns are drawn at x = -5, 27, 59 and so on until x reaches width.
					for (int y = -Math.abs(offsetY); y < height; y += h)
						for (int x = -Math.abs(offsetX); x < width; x += w)
							g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
				break;
			default:
				break;
			}
		}
	}

}
