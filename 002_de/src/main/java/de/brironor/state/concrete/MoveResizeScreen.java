/*
 * Edits one PatternImage, the selected item, in three modes: 0 is the tool bar menu, 1 moves the
 * item's offset and 2 resizes its image. enter records the item's offset and size as the originals
 * and starts in mode 0, and each switch into an edit mode saves the values that a cancel restores.
 * Arrow keys change the item by a step that starts at 1 pixel and grows to 2 while a key is held.
 * run passes the held key to handleKeyRepeated once more than 100 ms have passed since the last
 * repeat. Cancelling an edit mode restores the saved values; cancelling from mode 0 restores the
 * originals and returns to "EDIT".
 */
package de.brironor.state.concrete;

import de.belvalio.ItemListener;
import de.belvalio.PatternImage;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import javax.microedition.lcdui.Graphics;

public final class MoveResizeScreen extends State implements ItemListener, KeyHandler, Runnable {
    PatternImage selectedItem;
    int mode;
    /**
     * Key code held for auto-repeat in run, or 0 for none; move-mode arrow presses and keyRepeated
     * set it.
     */
    int heldKey;
    long lastKeyTime;
    /**
     * In move mode these hold the saved X and Y offset, and in resize mode the saved image width
     * and height.
     */
    int savedX;
    int savedY;
    /**
     * Offset saved on entering resize mode, since each resize step also shifts the offset.
     */
    int savedOffsetX;
    int savedOffsetY;
    /**
     * Offset and size at enter, restored when the user cancels from mode 0.
     */
    int originalX;
    int originalY;
    int originalWidth;
    int originalHeight;
    private int moveStep;
    private int resizeStep;
    private int repeatCount;
    /**
     * Mode before the last change; decides which tool bar entry is preselected on the way back to
     * mode 0.
     */
    private int previousMode;

    public MoveResizeScreen() {
        releaseSelectedItem();
        selectedItem = null;
    }

    /**
     * Releases any item already held before taking the new one; the new item is not loaded here.
     */
    public final void setSelectedItem(PatternImage patternimage) {
        if(selectedItem != null)
            selectedItem.release();
        selectedItem = patternimage;
    }

    /**
     * Does nothing when the mode is unchanged. Leaving resize mode releases the item, pairing with
     * the load done on entering it.
     */
    public final void setMode(int mode) {
        if(this.mode != mode) {
            if(this.mode == 2 && selectedItem != null)
                selectedItem.release();
            previousMode = this.mode;
            this.mode = mode;
            // Remember the item's current state so it can be restored on cancel:
            // move captures the X and Y offset, resize the image dimensions and the offset that
            // resizing shifts to keep the centre
            if(selectedItem != null)
                if(this.mode == 2) {
                    resetSteps();
                    savedX = selectedItem.getImageWidth();
                    savedY = selectedItem.getImageHeight();
                    savedOffsetX = selectedItem.getOffsetX();
                    savedOffsetY = selectedItem.getOffsetY();
                    // Load item's image during entering into manipulation mode
                    selectedItem.load();
                } else
                if(this.mode == 1) {
                    resetSteps();
                    savedX = selectedItem.getOffsetX();
                    savedY = selectedItem.getOffsetY();
                }
            // Every mode gets the same left and right items; only mode 0 adds the two entries that
            // lead to the actions 1 and 2 handled in onItemAction.
            toolBar.clear();
            toolBar.setLeftItem(10);
            toolBar.setRightItem(2);
            switch (mode) {
            case 0:
                toolBar.addItem(12, 1);
                toolBar.addItem(9, 2);
                // Preselects the entry for the mode just left: index 1 after resize, index 0 after
                // move or on first entry.
                toolBar.select(previousMode == 1 ? 0 : previousMode == 2 ? 1 : 0);
                break;
            }
        }
    }

    public final void enter() {
        heldKey = 0;
        if(selectedItem != null) {
            originalX = selectedItem.getOffsetX();
            originalY = selectedItem.getOffsetY();
            originalWidth = selectedItem.getImageWidth();
            originalHeight = selectedItem.getImageHeight();
        }
        toolBar.setListener(this);
        // mode is forced to -1 so that setMode(0) sees a change and builds the tool bar, even if
        // the screen was last left in mode 0.
        mode = -1;
        previousMode = -1;
        setMode(0);
    }

    public final void paint(Graphics g) {
        // Clear the background with black
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, contentHeight);
        if(background != null) {
            clipToImage(g);
            // Draw existing elements on the background
            paintElements(g, selectedItem, mode == 1 ? 2 : mode == 2 ? 3 : 4, 16776960, 16711680);
            resetClip(g);
        }
        drawToolBar(g);
    }

    public final void exit() {
    }

    public final void keyPressed(int keycode) {
        // Cleared on every press, so only a move-mode arrow starts auto-repeat again.
        heldKey = 0;
        switch (mode) {
        case 1:
            if(selectedItem != null) {
                if(keycode == Handset.leftKey) {
                    heldKey = keycode;
                    // Moving left is clamped so that at least 5 pixels of the item stay over the
                    // background; e.g. a width of 40 gives a minimum offset of -35.
                    int offsetX = selectedItem.getOffsetX() - moveStep;
                    if(offsetX < -(selectedItem.getImageWidth() - 5))
                        offsetX = -(selectedItem.getImageWidth() - 5);
                    selectedItem.setOffset(offsetX, selectedItem.getOffsetY());
                    // The arrow branches return before the repaintCanvas call at the end and call
                    // runCurrentTask instead.
                    runCurrentTask();
                    return;
                } else
                if(keycode == Handset.rightKey) {
                    heldKey = keycode;
                    // Clamped so the left edge stays at least 5 pixels inside the background's
                    // right edge; e.g. a background 176 wide allows an offset of at most 171.
                    int offsetX = selectedItem.getOffsetX() + moveStep;
                    if(offsetX > background.getWidth() - 5)
                        offsetX = background.getWidth() - 5;
                    selectedItem.setOffset(offsetX, selectedItem.getOffsetY());
                    runCurrentTask();
                    return;
                } else
                if(keycode == Handset.upKey) {
                    heldKey = keycode;
                    // Vertical moves use the same 5-pixel limits against the item height and the
                    // background height.
                    int offsetY = selectedItem.getOffsetY() - moveStep;
                    if(offsetY < -(selectedItem.getImageHeight() - 5))
                        offsetY = -(selectedItem.getImageHeight() - 5);
                    selectedItem.setOffset(selectedItem.getOffsetX(), offsetY);
                    runCurrentTask();
                    return;
                } else
                if(keycode == Handset.downKey) {
                    heldKey = keycode;
                    int offsetY = selectedItem.getOffsetY() + moveStep;
                    if(offsetY > background.getHeight() - 5)
                        offsetY = background.getHeight() - 5;
                    selectedItem.setOffset(selectedItem.getOffsetX(), offsetY);
                    runCurrentTask();
                    return;
                } else
                    toolBar.keyPressed(keycode);
            } else
                toolBar.keyPressed(keycode);
            break;

        case 2:
            if(selectedItem != null) {
                if(keycode == Handset.rightKey) {
                    // Grows the width by twice the step and moves the offset left by one step, so
                    // the centre stays in place; e.g. step 1 takes width 40 at offset 10 to width
                    // 42 at offset 9, and both have their centre at 30.
                    int oldW = selectedItem.getImageWidth();
                    // Resize the image keeping its center fixed
                    selectedItem.resize(selectedItem.getImageWidth() + resizeStep * 2,
                            selectedItem.getImageHeight());
                    // The offset shifts only if resize really changed the width, so a resize that
                    // leaves the size alone does not move the item.
                    if(oldW != selectedItem.getImageWidth()) {
                        selectedItem.setOffset(selectedItem.getOffsetX() - resizeStep,
                                selectedItem.getOffsetY());
                        runCurrentTask();
                    }
                    return;
                } else
                if(keycode == Handset.leftKey) {
                    // Shrinking mirrors growing: it narrows by twice the step and moves the offset
                    // right by one step.
                    int oldW = selectedItem.getImageWidth();
                    selectedItem.resize(selectedItem.getImageWidth() - resizeStep * 2,
                            selectedItem.getImageHeight());
                    if(oldW != selectedItem.getImageWidth()) {
                        selectedItem.setOffset(selectedItem.getOffsetX() + resizeStep,
                                selectedItem.getOffsetY());
                        runCurrentTask();
                    }
                    return;
                } else
                if(keycode == Handset.upKey) {
                    // Up grows and down shrinks the height, with the same centring on Y.
                    int oldH = selectedItem.getImageHeight();
                    selectedItem.resize(selectedItem.getImageWidth(),
                            selectedItem.getImageHeight() + resizeStep * 2);
                    if(oldH != selectedItem.getImageHeight()) {
                        selectedItem.setOffset(selectedItem.getOffsetX(),
                                selectedItem.getOffsetY() - resizeStep);
                        runCurrentTask();
                    }
                    return;
                } else
                if(keycode == Handset.downKey) {
                    int oldH = selectedItem.getImageHeight();
                    selectedItem.resize(selectedItem.getImageWidth(),
                            selectedItem.getImageHeight() - resizeStep * 2);
                    if(oldH != selectedItem.getImageHeight()) {
                        selectedItem.setOffset(selectedItem.getOffsetX(),
                                selectedItem.getOffsetY() + resizeStep);
                        runCurrentTask();
                    }
                    return;
                } else
                    toolBar.keyPressed(keycode);
            } else
                toolBar.keyPressed(keycode);
            break;

        default:
            // In mode 0 every key goes to the tool bar.
            toolBar.keyPressed(keycode);
            break;
        }
        repaintCanvas();
    }

    public final void keyRepeated(int keycode) {
        // The first ten repeats after resetSteps keep 1 pixel steps; after that steps are 2
        // pixels.
        if(repeatCount > 0)
            repeatCount--;
        else {
            moveStep = 2;
            resizeStep = 2;
        }
        // heldKey and lastKeyTime are set after handling, so the next repeat from run waits more
        // than 100 ms from this one.
        handleKeyPressed(keycode);
        heldKey = keycode;
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Releasing any key goes back to 1-pixel steps and stops auto-repeat.
     */
    public final void keyReleased() {
        resetSteps();
        heldKey = 0;
    }

    // Resets the move and resize steps and the key repeat counter
    private void resetSteps() {
        moveStep = 1;
        resizeStep = 1;
        repeatCount = 10;
    }

    /**
     * -2 cancels and -1 keeps the changes. In an edit mode both go back to mode 0, and -2 first
     * restores what setMode saved; in mode 0 both go to "EDIT", and -2 first restores the
     * originals.
     */
    public final void onItemAction(int itemid) {
        switch (itemid) {
        case -2:
            if(mode != 0) {
                if(selectedItem != null)
                    if(mode == 1)
                        selectedItem.setOffset(savedX, savedY);
                    else
                    if(mode == 2) {
                        // In resize mode savedX and savedY hold the width and height, so the size
                        // comes back before the offset.
                        selectedItem.resize(savedX, savedY);
                        selectedItem.setOffset(savedOffsetX, savedOffsetY);
                    }
                setMode(0);
                repaintCanvas();
            } else {
                // The item is loaded for the resize back to its original size and released again,
                // the same load and release that surround resize mode.
                selectedItem.setOffset(originalX, originalY);
                selectedItem.load();
                selectedItem.resize(originalWidth, originalHeight);
                selectedItem.release();
                switchTo("EDIT");
            }
            break;
        case -1:
            if(mode != 0) {
                setMode(0);
                repaintCanvas();
            } else {
                switchTo("EDIT");
            }
            break;

        case 1:
            // Actions 1 and 2 enter move mode and resize mode.
            setMode(1);
            runCurrentTask();
            break;

        case 2:
            setMode(2);
            runCurrentTask();
            break;
        }
    }

    public final void run() {
        // Auto-repeats the held key once more than 100 ms have passed since lastKeyTime, then runs
        // the current task.
        if(heldKey != 0
           && System.currentTimeMillis() - lastKeyTime > 100L)
            handleKeyRepeated(heldKey);
        runCurrentTask();
    }

    private void releaseSelectedItem() {
        if(selectedItem != null)
            selectedItem.release();
    }
}
