/*
 * Lets the user pick one of the shared elements, held as a PatternImage, and act on it in the way
 * set by the mode given at construction. In mode 0 the tool bar's -1 action hands the selection to
 * the "MOVE_RESIZE" state, and in mode 1 the -2 action removes it from elements; the other handled
 * actions go to "EDIT". Selection starts at the first element. Keys 1 to 9 set it directly and the
 * arrow keys step through it, and paint highlights it in a colour that alternates every 256 ms.
 * Keys the list does not use go to the tool bar, whose actions come back through onItemAction.
 */
package de.brironor.state.concrete;

import de.belvalio.ItemListener;
import de.belvalio.PatternImage;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends State implements KeyHandler, ItemListener, Runnable {
    /**
     * Index in elements of selectedItem, or -1 when nothing is selected.
     */
    int selectedIndex;
    PatternImage selectedItem;
    /**
     * Decides the tool bar items and what the two tool bar actions do; values other than 0 and 1
     * set no items and make both actions return without switching.
     */
    int mode;

    public ItemListScreen(int mode) {
        this.mode = mode;
    }

    public final void enter() {
        selectedItem = null;
        selectedIndex = -1;
        // The listener is set again on each entry because other screens point the shared tool bar
        // at themselves.
        toolBar.setListener(this);
        toolBar.clear();
        switch (mode) {
        case 0:
            toolBar.setLeftItem(11);
            toolBar.setRightItem(2);
            break;
        case 1:
            toolBar.setLeftItem(2);
            toolBar.setRightItem(14);
            break;
        }
        if(elements.size() > 0) {
            selectedItem = (PatternImage)elements.elementAt(0);
            selectedIndex = 0;
        } else {
            selectedItem = null;
            selectedIndex = -1;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, contentHeight);
        g.setFont(Handset.smallFont);
        if(background != null) {
            boolean blink = (System.currentTimeMillis() >>> 8 & 1L) != 0L;
            clipToImage(g);
            paintElements(g, selectedItem, 1, blink ? 16776960 : 16711680, 16711680);
            resetClip(g);
        }
        drawToolBar(g);
    }

    public final void exit() {
        selectedItem = null;
        selectedIndex = -1;
    }

    public final void keyPressed(int keycode) {
        if(keycode >= Handset.digit1Key && keycode <= Handset.digit9Key) {
            // Digit keys map to indices from 0, which relies on the digit key codes being
            // consecutive; e.g. key 3 selects index 2, and a digit past the end sets the index to
            // -1 but leaves selectedItem as it was.
            selectedIndex = keycode - Handset.digit1Key;
            if(selectedIndex >= 0 && selectedIndex < elements.size())
                selectedItem = (PatternImage)elements.elementAt(selectedIndex);
            else
                selectedIndex = -1;
        } else if(keycode == Handset.upKey || keycode == Handset.leftKey) {
            selectedIndex--;
            // Stepping wraps around at both ends; with no elements nothing is selected.
            if(selectedIndex < 0)
                selectedIndex = elements.size() - 1;
            if(elements.size() > 0)
                selectedItem = (PatternImage)elements.elementAt(selectedIndex);
        } else if(keycode == Handset.downKey || keycode == Handset.rightKey) {
            selectedIndex++;
            if(selectedIndex >= elements.size())
                selectedIndex = 0;
            if(elements.size() > 0)
                selectedItem = (PatternImage)elements.elementAt(selectedIndex);
        } else {
            // Any other key goes to the tool bar, which may call back into onItemAction.
            toolBar.keyPressed(keycode);
        }
        // Repaints after every key, even when nothing changed.
        repaintCanvas();
    }

    public final void keyRepeated(int keycode) {
        handleKeyPressed(keycode);
    }

    public final void keyReleased() {
    }

    /**
     * Only the tool bar actions -1 and -2 are handled; other ids do nothing.
     */
    public final void onItemAction(int itemid) {
        MoveResizeScreen screen;
        String stateId;
        switch (itemid) {
        case -1:
            switch (mode) {
            case 0:
                if(selectedItem != null) {
                    // The selection is handed to the move/resize state before the switch so that
                    // its enter records this item's offset and size.
                    screen = (MoveResizeScreen)getState("MOVE_RESIZE");
                    screen.setSelectedItem(selectedItem);
                    stateId = "MOVE_RESIZE";
                } else {
                    stateId = "EDIT";
                }
                break;
            case 1:
                stateId = "EDIT";
                break;

            default:
                return;
            }
            switchTo(stateId);
            break;
        case -2:
            switch (mode) {
            case 0:
                stateId = "EDIT";
                break;
            case 1:
                if(selectedItem != null) {
                    // The element is removed from the shared list and the reference is dropped
                    // before the collection is requested, so nothing here still holds it.
                    elements.removeElement(selectedItem);
                    selectedItem = null;
                    System.gc();
                }
                stateId = "EDIT";
                break;
            default:
                return;
            }
            switchTo(stateId);
            break;
        }
    }

    public final void run() {
        runCurrentTask();
    }
}
