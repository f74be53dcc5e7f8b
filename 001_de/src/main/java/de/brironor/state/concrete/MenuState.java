/*
 * Builds the main toolbar menu from the current item count and sends each chosen action to a named
 * state, painting the background and its items above the bar. selectedOption remembers the last
 * action, so entering the menu again reselects that entry. Action 4 captures the buffer before
 * SAVE. Action 6 clears exitOnCancel, so the camera's action -2 returns to EDIT.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;

public final class MenuState extends AppState implements KeyListener, ActionListener {

    /**
     * Last chosen action, starting at 1; enter matches it against the toolbar items' actions.
     */
    int selectedOption;

    public MenuState() {
        selectedOption = 1;
    }

    public final void enter() {
        toolBar.setListener(this);

        toolBar.reset();

        // Action 1 is offered only while there are fewer than five items; actions 2 and 3 only
        // when at least one item exists.
        if (items.size() < 5) {
            toolBar.addItem(0, 1);
        }

        if (items.size() > 0) {
            toolBar.addItem(11, 2);
        }

        if (items.size() > 0) {
            toolBar.addItem(14, 3);
        }

        toolBar.addItem(7, 4);
        toolBar.addItem(1, 6);

        toolBar.addItem(8, 0);

        // Falls back to the first entry when the remembered action is absent, such as action 2
        // after every item is gone.
        toolBar.select(0);
        for (int i = 0; i < toolBar.getItemCount(); i++) {
            if (toolBar.getItem(i).getAction() == selectedOption) {
                toolBar.select(i);
                break;
            }
        }
    }

    public final void paint(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, width, barY);

        if (background != null) {

            clipToImage(g);

            drawItems(g, null, 0, 0xFFFF00, 0xFF0000);

            resetClip(g);

        }
        drawBar(g);
    }

    public final void exit() {
    }

    public final void keyPressed(int keyCode) {
        toolBar.keyPressed(keyCode);
        repaintCanvas();
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are handled as fresh presses.
        dispatchKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void onAction(int action) {
        selectedOption = action;

        switch (action) {
            case 0:
                setState(null);
                break;

            case 1:
                setNamedState("ELEMENT");
                break;


            case 2:
                setNamedState("PICK");
                break;

            case 3:
                setNamedState("TRASH");
                break;

            case 4:
                captureBuffer();
                setNamedState("SAVE");
                break;
            case 6: {
                // The buffer is dropped before the camera opens; the camera then runs with
                // exitOnCancel cleared.
                buffer = null;

                CameraState camera = ((CameraState) getState("CAMERA"));
                camera.setExitOnCancel(false);

                setNamedState("CAMERA");
                break;
            }
        }
    }
}
