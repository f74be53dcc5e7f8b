/*
 * Drives the edit screen into the move-resize state with key presses. It reads the element's
 * offsets and its image size by reflection to check that OK keeps a change and cancel undoes it.
 * The second test calls resize on a placed element directly to check the size limits.
 */
package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Move and resize the element; OK keeps, cancel restores; the size stays within bounds. */
public class MoveResizeTest {

    static int width(Object element) throws Exception {
        return ((Image) Phone.get(element, "image")).getWidth();
    }

    static int height(Object element) throws Exception {
        return ((Image) Phone.get(element, "image")).getHeight();
    }

    @Test
    public void okKeepsAndCancelRestores() throws Exception {
        Phone phone = Flow.toEdit();
        Flow.choose(phone, 1);
        phone.await("ELEMENT");
        phone.press(Phone.FIRE);
        phone.await("MOVE_RESIZE"); // in move mode
        // The screen's selectedItem is the element being edited, the same object checked
        // throughout.
        Object screen = phone.state("MOVE_RESIZE"), element = Phone.get(screen, "selectedItem");
        int x = Flow.num(element, "offsetX"), y = Flow.num(element, "offsetY"), w = width(element), h = height(element);
        phone.press(Phone.LEFT);
        assertTrue(Flow.num(element, "offsetX") < x);
        phone.press(Phone.SOFT_RIGHT); // cancel
        assertEquals(x, Flow.num(element, "offsetX"));
        // After cancel the screen is back in mode 0. Mode 2 is resize, as checked below.
        assertEquals(0, Flow.num(screen, "mode"));
        phone.press(Phone.FIRE, Phone.DOWN, Phone.SOFT_LEFT); // move again, OK
        assertTrue(Flow.num(element, "offsetY") > y);

        y = Flow.num(element, "offsetY");
        phone.press(Phone.RIGHT, Phone.FIRE); // resize
        assertEquals(2, Flow.num(screen, "mode"));
        // After these two presses both the width and the height are expected to be 2 pixels
        // larger.
        phone.press(Phone.RIGHT, Phone.UP);
        assertEquals(w + 2, width(element));
        assertEquals(h + 2, height(element));
        phone.press(Phone.SOFT_RIGHT); // cancel: the size and the centring shift are undone
        assertEquals(w, width(element));
        assertEquals(h, height(element));
        assertEquals(x, Flow.num(element, "offsetX"));
        assertEquals(y, Flow.num(element, "offsetY"));
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT); // resize again, OK
        assertEquals(w + 2, width(element));
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");

        // picked again, moved and resized: cancel of the whole screen restores where it came from
        y = Flow.num(element, "offsetY");
        Flow.choose(phone, 2);
        phone.await("PICK");
        phone.press(Phone.FIRE);
        phone.await("MOVE_RESIZE");
        // Move up and confirm, then resize with one RIGHT and confirm, which makes the width w +
        // 4.
        phone.press(Phone.FIRE, Phone.UP, Phone.SOFT_LEFT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT);
        assertTrue(Flow.num(element, "offsetY") < y);
        assertEquals(w + 4, width(element));
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        assertEquals(y, Flow.num(element, "offsetY"));
        // Cancelling the whole screen undoes even the confirmed steps of this visit, back to the w
        // + 2 kept by the earlier visit.
        assertEquals(w + 2, width(element));
    }

    @Test
    public void sizeStaysBetweenATenthAndOneAndAHalfOfTheElement() throws Exception {
        Phone phone = Flow.toEdit();
        Object element = Flow.place(phone);
        int w = width(element), h = height(element);
        Phone.call(element, "load");
        // Both requested sizes are out of range, so each is clamped. For example, w = 80 gives 120
        // and h = 60 gives 6, with integer division.
        Phone.call(element, "resize", 10000, 1);
        assertEquals(w * 150 / 100, width(element));
        assertEquals(h * 10 / 100, height(element));
    }
}
