package de.belvalio;

import de.fendevia.state.State;
import de.brironor.state.concrete.CameraState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The top-level MIDP Canvas. Delegates all input and rendering to the
 * current State. Also notifies the camera state when the canvas is
 * resized or becomes visible.
 */
public final class MainCanvas extends Canvas {

    public final void paint(Graphics g) {
        // Every event goes to the static State, so the canvas holds no state of its own.
        State.paintCurrent(g);
    }

    public final void keyPressed(int keyCode) {
        State.handleKeyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        State.handleKeyRepeated(keyCode);

    }

    public final void keyReleased(int keyCode) {
        State.handleKeyReleased(keyCode);
    }

    public final void sizeChanged(int availW, int availH) {
        // A size change reports the view as hidden; only showNotify reports it shown again.
        notifyVisibility(false);
    }

    public final void showNotify() {
        notifyVisibility(true);
    }

    private static void notifyVisibility(boolean show) {
        State s = State.getCurrent();
        // Other states ignore visibility changes.
        if (s instanceof CameraState) {
            ((CameraState) s).layoutVideo(show);
        }
    }
}
