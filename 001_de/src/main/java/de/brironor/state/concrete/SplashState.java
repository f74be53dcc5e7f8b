package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ImageUtils;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashState extends AppState implements KeyListener {

    Image splashImage;

    /**
     * Prepares the view for display.
     */

    public final void enter() {

        splashImage = ImageUtils.loadImage("/splash.jpg");
    }

    /**
     * Paints the splash image centered on the screen.
     */

    public final void paint(Graphics g) {

        // Paint can run when no image is loaded, for example after exit cleared it.
        if (splashImage != null) {
            g.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Releases the splash image when the state is left.
     */

    public final void exit() {
        splashImage = null;
    }

    /**
     * Any key except hash and star moves on to the info state.
     */

    public final void keyPressed(int keyCode) {
        // Hash and star are ignored; any other key leaves the splash for the info state.
        if (keyCode != Handset.keyHash && keyCode != Handset.keyStar) {
            setNamedState("INFO");
            return;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

}
