/*
 * Shows a fixed red error text centred on a black screen and calls setState(null) on any key
 * press; it keeps no fields, so enter and exit do nothing.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ErrorState extends AppState implements KeyListener {

    /**
     * Prepares the view for display.
     */
    public final void enter() {
    }

    /**
     * Paints the error message.
     */
    public final void paint(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFF0000);

        Font font = Font.getDefaultFont();
        g.setFont(font);

        // The BASELINE anchor puts the text's baseline, not its top, at the vertical centre.
        g.drawString("!!!ERROR!!!", width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    public final void exit() {
    }

    /**
     * Leaves the state on any key.
     */
    public final void keyPressed(int keyCode) {

        setState(null);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

}
