/*
 * Paints a red "!!!ERROR!!!" centred on a black screen, with the baseline at half the canvas
 * height. Any key press calls setState(null); the other key and state callbacks do nothing.
 */
package de.brironor.state.concrete;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import de.fendevia.state.State;
import de.fendevia.util.KeyHandler;

public final class ErrorState extends State implements KeyHandler {
    public final void keyReleased() {
    }

    public final void enter() {
    }

    public final void exit() {
    }

    public final void keyPressed(int keyCode) {
        setState(null);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xFF0000);
        g.setFont(Font.getDefaultFont());
        // The shift by one halves each dimension, and the BASELINE | HCENTER anchor puts the
        // text's baseline and horizontal middle on that point.
        g.drawString("!!!ERROR!!!", canvasWidth >> 1, canvasHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }
}
