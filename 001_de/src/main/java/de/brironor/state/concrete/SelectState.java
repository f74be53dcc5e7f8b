/*
 * Lets the user pick one item from the shared items list, either for moving and resizing or for
 * deleting, as fixed by the constructor. enter selects the first item if there is one. Digit keys
 * jump to an index, the arrow keys cycle with wrap-around, and run keeps rescheduling so the
 * selected item flashes. In MOVERESIZE mode, command -1 hands the selected item to the MOVE_RESIZE
 * state. In DELETE mode, command -2 removes the selected item, and every other path returns to
 * EDIT.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.ElementSprite;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;

public final class SelectState extends AppState implements KeyListener, ActionListener, Runnable
{
	public static final int MOVERESIZE = 0;
	public static final int DELETE = 1;

	int selectedIndex;
	ElementSprite selected;

	int mode;

	public SelectState(int mode)
	{
		this.mode = mode;
	}

	public final void enter()
	{
		selected = null;
		selectedIndex = -1;
		toolBar.setListener(this);
		toolBar.reset();
		switch (mode)
		{
			case MOVERESIZE:
				toolBar.setLeftSlot(11);
				toolBar.setRightSlot(2);
				break;
			case DELETE:
				toolBar.setLeftSlot(2);
				toolBar.setRightSlot(14);
				break;
		}
		if (items.size() > 0)
		{
			selected = (ElementSprite) items.elementAt(0);
			selectedIndex = 0;
		}
		else
		{
			selected = null;
			selectedIndex = -1;
		}
	}

	public final void paint(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, barY);
		g.setFont(Handset.smallFont);
		if (background != null)
		{
			// Bit 8 of the clock flips every 256 ms, switching the highlight colour between yellow
			// and red.
			boolean flash = (System.currentTimeMillis() >>> 8 & 1) != 0;
			clipToImage(g);
			drawItems(g, selected, 1, flash ? 0xFFFF00 : 0xFF0000, 0xFF0000);
			resetClip(g);
		}
		drawBar(g);
	}

	public final void exit()
	{
		selected = null;
		selectedIndex = -1;
	}

	public final void keyPressed(final int kc)
	{
		if (kc >= Handset.digitKeyFirst
			&& kc <= Handset.digitKeyLast)
		{
			// The first digit key maps to index 0. An index past the list sets selectedIndex to -1
			// but keeps the previous selection: with 3 items, the sixth digit key leaves selected
			// as it was, and the next down press selects index 0.
			selectedIndex = kc - Handset.digitKeyFirst;
			if (selectedIndex >= 0
				&& selectedIndex < items.size())
			{
				selected = (ElementSprite) items.elementAt(selectedIndex);
			}
			else
			{
				selectedIndex = -1;
			}
		}
		else
		if (kc != Handset.keyUp
			&& kc != Handset.keyLeft)
		{
			if (kc == Handset.keyDown
				|| kc == Handset.keyRight)
			{
				// Down and right wrap from the last item to the first. Up and left wrap the other
				// way. With no items, nothing is selected.
				selectedIndex++;
				if (selectedIndex >= items.size())
				{
					selectedIndex = 0;
				}
				if (items.size() > 0)
				{
					selected = (ElementSprite) items.elementAt(selectedIndex);
				}
			}
			else
			{
				toolBar.keyPressed(kc);
			}
		}
		else
		{
			// From -1, or from 0, this wraps to the last item. With no items it ends at -1, and
			// selected is left as it was.
			selectedIndex--;
			if (selectedIndex < 0)
			{
				selectedIndex = items.size() - 1;
			}
			if (items.size() > 0)
			{
				selected = (ElementSprite) items.elementAt(selectedIndex);
			}
		}
		repaintCanvas();
	}

	public final void keyRepeated(final int kc)
	{
		// Repeats are handled as presses, so holding an arrow key keeps cycling through the items.
		dispatchKeyPressed(kc);
	}

	public final void keyReleased(final int kc)
	{
	}

	public final void onAction(final int commandId)
	{
		switch (commandId)
		{
			case -2:
			{
				switch (mode)
				{
					case MOVERESIZE:
					{
						setNamedState("EDIT");
					}
					break;
					case DELETE:
					{
						if (selected != null)
						{
							items.removeElement(selected);
							selected = null;
							System.gc();
						}
						setNamedState("EDIT");
					}
					break;
				}
			}
			break;
			case -1:
			{
				switch (mode)
				{
					case MOVERESIZE:
					{
						if (selected != null)
						{
							// The target is set before the switch so that MoveResizeState.enter
							// records this sprite's position and size as the state to restore.
							MoveResizeState moveResizeState = (MoveResizeState) getState("MOVE_RESIZE");
							moveResizeState.setTarget(selected);
							setNamedState("MOVE_RESIZE");
						}
						else
						{
							setNamedState("EDIT");
						}
					}
					break;
					case DELETE:
					{
						setNamedState("EDIT");
					}
					break;
				}
			}
			break;
		}
	}

	public final void run()
	{
		scheduleUpdate();
	}
}
