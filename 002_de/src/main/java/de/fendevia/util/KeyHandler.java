/*
 * Callback contract for key press, repeat and release events.
 */
package de.fendevia.util;

public interface KeyHandler {
	public void keyPressed(int key);
	public void keyRepeated(int key);
	public void keyReleased();
}
