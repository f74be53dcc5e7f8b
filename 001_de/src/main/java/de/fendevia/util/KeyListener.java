package de.fendevia.util;

/**
 * Key event listener
 * Example:
 *   public void keyPressed(int keycode) {}
 * 
 */
public interface KeyListener {

    /**
     * Key pressed callback
     * @param keycode code of the key
     */
    public void keyPressed(int keycode);
    
    /**
     * Key repeated callback
     * @param keycode code of the key
     */
    public void keyRepeated(int keycode);
    
    /**
     * Key released callback
     * @param keycode code of the key
     */
    public void keyReleased(int keycode);
   
}
