/*
 * Lets the user move or resize one element sprite, the target, with the arrow keys. setTarget is
 * given the sprite before entry, and enter records its geometry so that cancelling from the idle
 * mode can restore it. Toolbar commands 1 and 2 switch between the NONE, MOVE and RESIZE modes.
 * Command -2 undoes the current mode's change, or from NONE restores the entry geometry, and
 * command -1 keeps the changes. While a key is held, run re-dispatches it after 100 ms, and
 * keyRepeated widens the step once ten repeats are used up.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.ElementSprite;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;

public final class MoveResizeState extends AppState implements KeyListener, ActionListener, Runnable
{
	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int RESIZE = 2;

	ElementSprite target = null;
	int mode;

	int heldKey;
	long keyPressTime;

	int savedFirst;
	int savedSecond;
	int savedX;
	int savedY;

	int originX;
	int originY;
	int originWidth;
	int originHeight;

	private int moveStep;
	private int resizeStep;
	private int repeatCounter;

	private int previousMode;

	/**
	 * The outgoing target is committed before it is replaced, so switching targets does not lose
	 * its edits.
	 */
	public final void setTarget(final ElementSprite target)
	{
		if (this.target != null)
		{
			this.target.commit();
		}
		this.target = target;
	}

	/**
	 * A call with the current mode does nothing. Leaving RESIZE commits the target. Entering a
	 * mode saves the values that command -2 restores: width, height, x and y for RESIZE, x and y
	 * for MOVE.
	 */
	public final void setMode(int mode)
	{
		if (this.mode != mode)
		{
			if (this.mode == RESIZE)
			{
				if (target != null)
				{
					target.commit();
				}
			}
			// previousMode decides which toolbar entry is highlighted when the state returns to
			// NONE.
			previousMode = this.mode;
			this.mode = mode;
			if (target != null)
			{
				if (this.mode == RESIZE)
				{
					resetSteps();
					savedFirst = target.getWidth();
					savedSecond = target.getHeight();
					savedX = target.getX();
					savedY = target.getY();
					target.load();
				}
				else
				if (this.mode == MOVE)
				{
					resetSteps();
					savedFirst = target.getX();
					savedSecond = target.getY();
				}
			}
			// The toolbar is rebuilt on every mode change, but only NONE adds the two selectable
			// entries. select(1) is used after RESIZE, and select(0) after MOVE or when no mode
			// came before.
			toolBar.reset();
			toolBar.setLeftSlot(10);
			toolBar.setRightSlot(2);
			if (this.mode == NONE)
			{
				toolBar.addItem(12, 1);
				toolBar.addItem(9, 2);
				switch (previousMode)
				{
					case MOVE:
						toolBar.select(0);
						break;
					case RESIZE:
						toolBar.select(1);
						break;
					default:
						toolBar.select(0);
						break;
				}
			}
		}
	}

	public final void enter()
	{
		heldKey = 0;
		if (target != null)
		{
			originX = target.getX();
			originY = target.getY();
			originWidth = target.getWidth();
			originHeight = target.getHeight();
		}
		toolBar.setListener(this);
		// Setting mode to -1 makes setMode(NONE) see a change and build the toolbar. On a later
		// visit mode would already be NONE, and the call would do nothing.
		mode = -1;
		previousMode = -1;
		setMode(NONE);
	}

	public final void paint(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, barY);
		if (background != null)
		{
			clipToImage(g);
			drawItems(g, target, mode == MOVE ? 2 : mode == RESIZE ? 3 : 4, 0xFFFF00, 0xFF0000);
			resetClip(g);
		}
		drawBar(g);
	}

	public final void exit()
	{
	}

	public final void keyPressed(final int kc)
	{
		// Clearing heldKey first means any key that is not an arrow stops run from repeating a
		// held key.
		heldKey = 0;
		switch (mode)
		{
			case MOVE:
			{
				if (target != null)
				{
					if (kc == Handset.keyLeft)
					{
						heldKey = kc;
						int x = target.getX() - moveStep;
						// The clamps keep at least 5 pixels of the target on the background: a
						// 40-pixel-wide target cannot go left of x = -35 or right of background
						// width - 5.
						if (x < -(target.getWidth() - 5))
						{
							x = -(target.getWidth() - 5);
						}
						target.setPosition(x, target.getY());
						scheduleUpdate();
					}
					else
					if (kc == Handset.keyRight)
					{
						heldKey = kc;
						int x = target.getX() + moveStep;
						if (x > background.getWidth() - 5)
						{
							x = background.getWidth() - 5;
						}
						target.setPosition(x, target.getY());
						scheduleUpdate();
					}
					else
					if (kc == Handset.keyUp)
					{
						heldKey = kc;
						int y = target.getY() - moveStep;
						if (y < -(target.getHeight() - 5))
						{
							y = -(target.getHeight() - 5);
						}
						target.setPosition(target.getX(), y);
						scheduleUpdate();
					}
					else
					if (kc == Handset.keyDown)
					{
						heldKey = kc;
						int y = target.getY() + moveStep;
						if (y > background.getHeight() - 5)
						{
							y = background.getHeight() - 5;
						}
						target.setPosition(target.getX(), y);
						scheduleUpdate();
					}
					else
					{
						toolBar.keyPressed(kc);
						repaintCanvas();
					}
				}
				else
				{
					toolBar.keyPressed(kc);
					repaintCanvas();
				}
			}
			break;
			case RESIZE:
			{
				if (target != null)
				{
					if (kc == Handset.keyRight)
					{
						int previousWidth = target.getWidth();
						// The size grows by twice the step while the position moves by one step,
						// so the centre stays put. The position only moves if resize actually
						// changed the size: for example, width 50 at x 100 with step 1 becomes
						// width 52 at x 99.
						target.resize(target.getWidth() + resizeStep * 2, target.getHeight());
						if (previousWidth != target.getWidth())
						{
							target.setPosition(target.getX() - resizeStep, target.getY());
							scheduleUpdate();
						}
					}
					else
					if (kc == Handset.keyLeft)
					{
						int previousWidth = target.getWidth();
						target.resize(target.getWidth() - resizeStep * 2, target.getHeight());
						if (previousWidth != target.getWidth())
						{
							target.setPosition(target.getX() + resizeStep, target.getY());
							scheduleUpdate();
						}
					}
					else
					if (kc == Handset.keyUp)
					{
						int previousHeight = target.getHeight();
						target.resize(target.getWidth(), target.getHeight() + resizeStep * 2);
						if (previousHeight != target.getHeight())
						{
							target.setPosition(target.getX(), target.getY() - resizeStep);
							scheduleUpdate();
						}
					}
					else
					if (kc == Handset.keyDown)
					{
						int previousHeight = target.getHeight();
						// Down shrinks the height and up grows it, each moving the top edge by one
						// step to keep the centre.
						target.resize(target.getWidth(), target.getHeight() - resizeStep * 2);
						if (previousHeight != target.getHeight())
						{
							target.setPosition(target.getX(), target.getY() + resizeStep);
							scheduleUpdate();
						}
					}
					else
					{
						toolBar.keyPressed(kc);
						repaintCanvas();
					}
				}
				else
				{
					toolBar.keyPressed(kc);
					repaintCanvas();
				}
			}
			break;
			default:
			{
				toolBar.keyPressed(kc);
				repaintCanvas();
			}
			break;
		}
	}

	/**
	 * This is the entry point for each key repeat. Every call uses up one of the 10 counts set by
	 * resetSteps. heldKey is assigned after the dispatch, so it ends up as kc whatever the
	 * dispatch did to it.
	 */
	public final void keyRepeated(final int kc)
	{
		// after ten repeats the steps grow to 2 pixels
		if (repeatCounter > 0)
		{
			repeatCounter--;
		}
		else
		{
			moveStep = 2;
			resizeStep = 2;
		}
		dispatchKeyPressed(kc);
		heldKey = kc;
		// Setting keyPressTime here restarts the 100 ms wait that run checks before the next
		// repeat.
		keyPressTime = System.currentTimeMillis();
	}

	public final void keyReleased(final int kc)
	{
		// Releasing a key returns both steps to 1 pixel and the counter to 10, and stops run from
		// repeating.
		resetSteps();
		heldKey = 0;
	}

	private final void resetSteps()
	{
		moveStep = 1;
		resizeStep = 1;
		repeatCounter = 10;
	}

	public final void onAction(final int commandId)
	{
		switch (commandId)
		{
			case -2:
			{
				if (mode != NONE)
				{
					// undo the current move or resize
					if (target != null)
					{
						if (mode == MOVE)
						{
							target.setPosition(savedFirst, savedSecond);
						}
						else
						if (mode == RESIZE)
						{
							// The saved size is restored before the saved position, giving back
							// the exact geometry recorded when RESIZE was entered.
							target.resize(savedFirst, savedSecond);
							target.setPosition(savedX, savedY);
						}
					}
					setMode(NONE);
					repaintCanvas();
				}
				else
				{
					// restore the state from entering this screen
					if (target != null)
					{
						target.setPosition(originX, originY);
						target.load();
						target.resize(originWidth, originHeight);
						target.commit();
					}
					setNamedState("EDIT");
				}
			}
			break;
			case -1:
			{
				// Command -1 keeps whatever the current mode changed and just returns to NONE;
				// from NONE it leaves for EDIT.
				if (mode != NONE)
				{
					setMode(NONE);
					repaintCanvas();
				}
				else
				{
					setNamedState("EDIT");
				}
			}
			break;
			case 1:
			{
				setMode(MOVE);
				scheduleUpdate();
			}
			break;
			case 2:
			{
				setMode(RESIZE);
				scheduleUpdate();
			}
			break;
		}
	}

	public final void run()
	{
		// repeat a held key after 100 ms
		if (heldKey != 0)
		{
			if (System.currentTimeMillis() - keyPressTime > 100)
			{
				dispatchKeyRepeated(heldKey);
			}
		}
		// Updates are only rescheduled in MOVE or RESIZE, so in NONE the held-key repeat stops
		// until something schedules again.
		if (mode == MOVE
			|| mode == RESIZE)
		{
			scheduleUpdate();
		}
	}
}
