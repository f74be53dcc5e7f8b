/*
 * Builds a toolbar menu whose entries depend on the element count and on which states are
 * registered, then dispatches the chosen entry to a matching state. Each chosen id is kept in
 * selected, so re-entering the menu preselects that entry when it is still offered.
 */
package de.brironor.state.concrete;

import javax.microedition.lcdui.Graphics;

import de.belvalio.ItemListener;
import de.fendevia.state.State;

/**
 * Provides a menu basing on the toolbar for choosing the editor's actions.
 */
public final class MediaMenuState extends State implements ItemListener {
	int selected = 1;

	public final void enter() {
		toolBar.setListener(this);
		toolBar.clear();
		
		// Adding is offered only while fewer than five elements exist.
		if (elements.size() < 5)
			toolBar.addItem(0, 1);

		if (elements.size() > 0)
			toolBar.addItem(11, 2);

		if (elements.size() > 0)
			toolBar.addItem(14, 3);
		
		if (getState("SAVE") != null)
			toolBar.addItem(7, 4);
		
		if (getState("RECIPIENT") != null)
			toolBar.addItem(13, 5);
		
		toolBar.addItem(1, 6);
		
		toolBar.addItem(8, 0);
		// Default for when the loop below finds no match, e.g. selected is 2 but no elements
		// remain.
		toolBar.select(0);

		// Preselect the entry of the last chosen action.
		for (int i = 0; i < toolBar.getItemCount(); i++)
			if (toolBar.getItem(i).getId() == selected) {
				toolBar.select(i);
				return;
			}
	}

	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, contentHeight);
		if (background != null) {
			clipToImage(g);
			paintElements(g, null, 0, 0xffff00, 0xff0000);
			resetClip(g);
		}
		drawToolBar(g);
	}

	public final void exit() {
	}

	public final void onItemAction(int action) {
		selected = action;
		switch (action) {
			case 0:
				// back
				setState(null);
				break;
			case 1:
				switchTo("ELEMENT");
				break;
			case 2:
				switchTo("PICK");
				break;
			case 3:
				switchTo("TRASH");
				break;
			case 4:
				createBuffer();
				switchTo("SAVE");
				break;
			case 5:
				createBuffer();
				switchTo("RECIPIENT");
				break;
			case 6:
				offscreenImage = null;
				CameraState cam = (CameraState) getState("CAMERA");
				// Makes the camera's back action switch to EDIT rather than calling
				// setState(null).
				cam.setFromEdit(false);
				switchTo("CAMERA");
				break;
		}
	}
}
