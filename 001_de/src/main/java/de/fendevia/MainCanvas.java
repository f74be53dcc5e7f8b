package de.fendevia;

import de.brironor.state.AppState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas component.
 * 
 * 
 */
public final class MainCanvas extends Canvas {

	/**
	 * Painting and all key events go to the current application state. Key repeats are routed to
	 * dispatchKeyRepeated.
	 */
	public final void paint(Graphics g) {
		AppState.paintCurrent(g);
	}

	public final void keyPressed(int keyCode) {
		AppState.dispatchKeyPressed(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		AppState.dispatchKeyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode) {
		AppState.dispatchKeyReleased(keyCode);
	}

}
