/*
 * Shows a splash image at the bottom centre and a logo at the top centre until a key other than
 * star or hash moves on to the "INFO" state. The splash is loaded from a JPEG resource, with a PNG
 * resource as fallback.
 */
package de.brironor.state.concrete;

import de.belvalio.ImageTools;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends State implements KeyHandler {
    Image splashImage;
    Image logoImage;

    public SplashScreen() {
        splashImage = null;
        logoImage = null;
    }

    public final void enter() {
        splashImage = ImageTools.loadImage("/splash.jpg");
        if(splashImage == null)
            splashImage = ImageTools.loadImage("/splash.png");
        logoImage = ImageTools.loadImage("/logo.png");
    }

    public final void paint(Graphics g) {
        // Either image is null when loading fails, so each one is drawn only if present.
        if(splashImage != null)
            g.drawImage(splashImage,
                        canvasWidth >> 1,
                        canvasHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
        // canvasHeight >> 7 puts the logo 1/128 of the height down; e.g. 2 pixels on a screen 320
        // pixels tall.
        if(logoImage != null)
            g.drawImage(logoImage,
                        canvasWidth >> 1,
                        canvasHeight >> 7,
                        Graphics.HCENTER | Graphics.TOP);
    }

    public final void exit() {
        // Only the splash image is dropped on exit; the logo stays loaded.
        splashImage = null;
    }

    public final void keyPressed(int keycode) {
        // Star and hash are ignored; every other key moves on.
        if(keycode == Handset.hashKey || keycode == Handset.starKey)
            return;
        switchTo("INFO");
    }

    public final void keyRepeated(int keycode) {
    }

    public final void keyReleased() {
    }
}
