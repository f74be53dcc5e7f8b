/*
 * Lets the user shrink the background image by moving its four borders, then crops it, scales it
 * to the screen and switches to EDIT. enter resets the borders to the full image and starts run,
 * which reschedules itself through scheduleUpdate and first animates the borders inward by ten
 * pixels; keys are ignored until that ends. In choice mode the tool bar's focused item picks a
 * border, and its action switches to slider mode, where arrow keys move that border until ok keeps
 * the change or cancel restores savedValue. run also repeats a held key every 100 ms.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.Icons;
import de.fendevia.ImageUtils;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Lets the user crop the background image by moving its four borders.
 */
public final class CropState extends AppState implements KeyListener, ActionListener, Runnable {

	/**
	 * Borders in background-image pixels: right and bottom are edges past the last kept pixel, so
	 * right minus left is the crop width; arrow keys keep opposite borders at least two pixels
	 * apart.
	 */
	int cropLeft, cropTop, cropRight, cropBottom;
	
	/**
	 * Value of the selected border when slider mode began, restored on cancel.
	 */
	int savedValue;
	
	/**
	 * Border being edited: 1 left, 2 right, 3 top, 4 bottom, 0 when the bar has no focused item.
	 */
	int selectedHandle;
	
	/**
	 * 1 is choice mode (pick a border or finish), 2 is slider mode (move the picked border).
	 */
	int mode;
	
	/**
	 * Key that run keeps repeating, 0 for none; lastKeyTime is when it last fired.
	 */
	int lastKey;
	long lastKeyTime;
	
	/**
	 * Remaining steps of the inward animation; while above zero keys are ignored and no border is
	 * highlighted.
	 */
	int shrinkCount = 10;
	long lastShrinkTime;
	
	/**
	 * Last action chosen in choice mode, used to put the bar focus back on that item.
	 */
	int command;

	/**
	 * Set command mode of itemBar.
	 * 
	 * @param mode The new mode, a mode identifier.
	 */
	private final void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case 1: // choice mode
				toolBar.reset();
				toolBar.setLeftSlot(10);
				toolBar.setRightSlot(1);
				toolBar.addItem(6, 4);
				toolBar.addItem(3, 3);
				toolBar.addItem(5, 1);
				toolBar.addItem(4, 2);
				// Focuses the item whose second addItem argument equals command, e.g. command 1
				// selects index 2, added as addItem(5, 1).
				switch (command) {
					case 1:
						toolBar.select(2);
						break;
					case 2:
						toolBar.select(3);
						break;
					case 3:
						toolBar.select(1);
						break;
					case 4:
						toolBar.select(0);
						break;
					default:
						toolBar.select(0);
				}
				break;
			case 2: // slider mode
				toolBar.reset();
				toolBar.setLeftSlot(10);
				toolBar.setRightSlot(2);
				break;
		}
	}

    /**
     * Initialize the crop borders, the shrink animation and the tool bar.
     */
	public final void enter() {
		shrinkCount = 10;
		lastShrinkTime = System.currentTimeMillis();
		lastKey = 0;
		toolBar.setListener(this);
		
		// Without a background the borders keep their previous values.
		if (background != null){
			cropLeft = 0;
			cropTop = 0;
			cropRight = background.getWidth();
			cropBottom = background.getHeight();
		}
		
		// Focusing the first item and reading it back in selectHandle makes the highlighted border
		// match the bar from the start.
		command = 4;
		setMode(1);
		selectHandle();
		
		// Starts the run loop that drives the animation and key repeat.
		scheduleUpdate();
	}

	public final void exit() {
		Icons.release();
	}

	public final void paint(Graphics graphics) {
		if (background != null) {
			// background
			int x = canvas.getWidth() - background.getWidth() >> 1;
			int y = canvas.getHeight() - toolBar.getBarHeight() - background.getHeight() >> 1;
			graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
			long time = System.currentTimeMillis();
			// arrowDir flips every 1024 ms, hiliteYellow every 256 ms, and arrowOffset ramps 0..7
			// within each 1024 ms. Example: time & 1023 = 900 gives offset 7.
			boolean arrowDir = (time >>> 10 & 1) != 0;
			boolean hiliteYellow = (time >>> 8 & 1) != 0;
			int arrowOffset = ((int)time & 1023) >> 7;

			// the cutting line positions
			int left = cropLeft + x, top = cropTop + y;
			int right = cropRight + x, bottom = cropBottom + y;

			// cutout: black
			graphics.setColor(0x000000);
			// Four black rectangles cover everything outside the crop: left strip, right strip,
			// then above and below between them.
			graphics.fillRect(0, 0, left, barY);
			graphics.fillRect(right, 0, canvas.getWidth() - right, barY);
			graphics.fillRect(left, 0, right - left, cropTop + y);
			graphics.fillRect(left, bottom, right - left, barY - bottom);
			
			// draw 4 boundary lines
			graphics.setStrokeStyle(Graphics.DOTTED);
			// Each border is two pixels thick; the selected one alternates yellow and orange every
			// 256 ms once the animation is over, the others stay red. Right and bottom lines sit
			// just inside their edge.
			graphics.setColor((shrinkCount <= 0) && (selectedHandle == 3) ? (hiliteYellow ? 0xFFFF00 : 0xFF8000) : 0xFF0000);
			graphics.drawLine(0, top, width, top);
			graphics.drawLine(0, top + 1, width, top + 1);
			graphics.setColor((shrinkCount <= 0) && (selectedHandle == 4) ? (hiliteYellow ? 0xFFFF00 : 0xFF8000) : 0xFF0000);
			graphics.drawLine(0, bottom, width, bottom);
			graphics.drawLine(0, bottom - 1, width, bottom - 1);
			graphics.setColor((shrinkCount <= 0) && (selectedHandle == 1) ? (hiliteYellow ? 0xFFFF00 : 0xFF8000) : 0xFF0000);
			graphics.drawLine(left, 0, left, barY);
			graphics.drawLine(left + 1, 0, left + 1, barY);
			graphics.setColor((shrinkCount <= 0) && (selectedHandle == 2) ? (hiliteYellow ? 0xFFFF00 : 0xFF8000) : 0xFF0000);
			graphics.drawLine(right - 1, 0, right - 1, barY);
			graphics.drawLine(right - 2, 0, right - 2, barY);
			
			graphics.setStrokeStyle(Graphics.SOLID);

			// In slider mode an arrow on the picked border alternates between pointing outward and
			// inward every 1024 ms, drifting up to 7 pixels away.
			if (mode == 2) {
			    switch (selectedHandle) {
			    	case 1: { // left
			    		int centerY = (top + bottom) >> 1;
			    		if (arrowDir) {
	    					graphics.drawImage(Icons.getArrowLeft(), left - 2 - arrowOffset, centerY, Graphics.RIGHT | Graphics.VCENTER);
			    		} else {
	    					graphics.drawImage(Icons.getArrowRight(), left + 2 + arrowOffset, centerY, Graphics.LEFT | Graphics.VCENTER);
			    		}
			    		break;
			    	}
			    	case 2: { // right
			    		int centerY = (top + bottom) >> 1;
			    		if (arrowDir) {
	    					graphics.drawImage(Icons.getArrowLeft(), right - 2 - arrowOffset, centerY, Graphics.RIGHT | Graphics.VCENTER);
			    		} else {
	    					graphics.drawImage(Icons.getArrowRight(), right + 2 + arrowOffset, centerY, Graphics.LEFT | Graphics.VCENTER);
			    		}
			    		break;
			    	}
			    	case 3: { // top
			    		int centerX = (left + right) >> 1;
			    		if (arrowDir) {
	    					graphics.drawImage(Icons.getArrowUp(), centerX, top - 2 - arrowOffset, Graphics.BOTTOM | Graphics.HCENTER);
			    		} else {
	    					graphics.drawImage(Icons.getArrowDown(), centerX, top + 2 + arrowOffset, Graphics.TOP | Graphics.HCENTER);
			    		}
			    		break;
			    	}
			    	case 4: { // bottom
			    		int centerX = (left + right) >> 1;
			    		if (arrowDir) {
	    					graphics.drawImage(Icons.getArrowUp(), centerX, bottom - 2 - arrowOffset, Graphics.BOTTOM | Graphics.HCENTER);
			    		} else {
	    					graphics.drawImage(Icons.getArrowDown(), centerX, bottom + 2 + arrowOffset, Graphics.TOP | Graphics.HCENTER);
			    		}
			    		break;
			    	}
			   }
			}
		} else {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, canvas.getWidth(), barY);
		}
		drawBar(graphics);
	}

	public final void keyPressed(int keyCode) {
		if (shrinkCount > 0) {
			return;
		}
		// Clearing lastKey stops run's emulated repeat on a fresh press; keyRepeated sets it again
		// after dispatching.
		lastKey = 0;
		if (mode == 2) {
			if (keyCode == Handset.keyUp) {
				if (selectedHandle == 3) {
					// Each border stops at the image edge or two pixels before the opposite border,
					// the least cut that scaling can interpolate. At a limit the key is ignored.
					if (cropTop > 0) {
						cropTop--;
					} else {
						return;
					}
				} else if (selectedHandle == 4) {
					if (cropBottom > cropTop + 2) {
					    cropBottom--;
					} else {
						return;
					}
				}
			} else if (keyCode == Handset.keyDown) {
				if (selectedHandle == 3) {
					if (cropTop < cropBottom - 2) {
					    cropTop++;
					} else {
						return;
					}
				} else if (selectedHandle == 4) {
					if (cropBottom < background.getHeight()) {
					    cropBottom++;
					} else {
						return;
					}
				}
			} else if (keyCode == Handset.keyLeft) {
				if (selectedHandle == 1) {
					if (cropLeft > 0) {
					    cropLeft--;
					} else {
						return;
					}
				} else if (selectedHandle == 2) {
					if (cropRight > cropLeft + 2) {
					    cropRight--;
					} else {
						return;
					}
				}
			} else if (keyCode == Handset.keyRight) {
				if (selectedHandle == 1) {
					if (cropLeft < cropRight - 2) {
						cropLeft++;
					} else {
						return;
					}
				} else if (selectedHandle == 2) {
					if (cropRight < background.getWidth()) {
						cropRight++;
					} else {
						return;
					}
				}
			} else {
				// Other keys go to the bar, which carries ok and cancel. A successful border move
				// needs no repaint here, because run's scheduleUpdate repaints.
				toolBar.keyPressed(keyCode);
				repaintCanvas();
				return;
			}
		} else if (mode == 1) {
			// Moving the bar focus updates the highlighted border at once.
			toolBar.keyPressed(keyCode);
			selectHandle();
			return;
		}
	}

	private final void selectHandle() {
		if (mode == 1) {
			Object focused = toolBar.getFocused();
			if (focused != null) {
				selectedHandle = toolBar.getFocused().getAction();
				scheduleUpdate();
			} else {
				selectedHandle = 0;
				repaintCanvas();
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		if (shrinkCount > 0) {
			return;
		}
		// Dispatching through AppState keeps its 600 ms guard after a state switch.
		AppState.dispatchKeyPressed(keyCode);
		lastKey = keyCode;
		lastKeyTime = System.currentTimeMillis();
	}

	public final void keyReleased(int keyCode) {
		lastKey = 0;
	}

	public final void onAction(int id) {
		if (mode == 1) {
			command = id;
			switch (id) {
				// Leaves for the camera without cropping.
				case -2:
					setNamedState("CAMERA");
					break;
				case -1:
					// build a new image
					background = Image.createImage(background, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop, Sprite.TRANS_NONE);
					// scale factor x1024
					int scaleFactor = Math.min((width << 10) / background.getWidth(), (height << 10) / background.getHeight());
					int newWidth = (scaleFactor * background.getWidth()) >>> 10;
					int newHeight = (scaleFactor * background.getHeight()) >>> 10;
					background = ImageUtils.scale(background, newWidth, newHeight, true);
					// switch to edit state
					setNamedState("EDIT");
					break;
				default:
					// id -> handle id
					selectedHandle = id;
					// Remember the border's value so cancel can restore it.
					switch (selectedHandle) {
						case 1:
							savedValue = cropLeft;
							break;
						case 2:
							savedValue = cropRight;
							break;
						case 3:
							savedValue = cropTop;
							break;
						case 4:
							savedValue = cropBottom;
							break;
					}
					// switch command mode
					setMode(2);
					scheduleUpdate();
					break;
			}
		} else if (mode == 2) {
			switch (id) {
				case -2:
					// cancel: restore the saved border
					switch (selectedHandle) {
						case 1:
							cropLeft = savedValue;
							break;
						case 2:
							cropRight = savedValue;
							break;
						case 3:
							cropTop = savedValue;
							break;
						case 4:
							cropBottom = savedValue;
							break;
					}
					setMode(1);
					repaintCanvas();
					break;
				case -1:
					// ok
					setMode(1);
					repaintCanvas();
					break;
			}
		}
	}

	public final void run() {
		// Moves every border one pixel inward each 80 ms, ten times, so the borders settle ten
		// pixels inside the image.
		if ((shrinkCount > 0) && (System.currentTimeMillis() - lastShrinkTime > 80)) {
			cropTop++;
			cropLeft++;
			cropRight--;
			cropBottom--;
			shrinkCount--;
			lastShrinkTime = System.currentTimeMillis();
		}
		// While a key is held in slider mode, repeats it once more than 100 ms have passed;
		// keyRepeated then resets lastKeyTime.
		if (mode == 2 && lastKey != 0 && (System.currentTimeMillis() - lastKeyTime) > 100) {
			AppState.dispatchKeyRepeated(lastKey);
		}
		// Reschedules itself; scheduleUpdate runs it again only while this state is current and
		// not switching.
		scheduleUpdate();
	}

}
