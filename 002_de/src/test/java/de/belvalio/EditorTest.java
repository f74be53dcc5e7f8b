package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.fanface.testkit.Phone;

/**
 * Jobs 5 to 8 and 10: from the edit menu an element is picked (flag and kit), placed and moved;
 * move and resize keep on OK and restore on cancel, resize stays between 10 % and 150 % of the
 * element; pick opens it again, trash deletes it; the camera entry and its back key return to the
 * menu, the exit entry ends the MIDlet.
 */
public class EditorTest {

    @Test
    public void placeMoveResizePickTrashCameraExit() throws Exception {
        Phone phone = Flow.toEdit();
        Flow.choose(phone, 1);
        phone.await("ELEMENT");
        phone.press(Phone.RIGHT, Phone.DOWN); // second flag, second kit
        phone.press(Phone.FIRE);
        phone.await("MOVE_RESIZE");
        Object screen = phone.state("MOVE_RESIZE");
        Vector elements = (Vector) phone.get("elements");
        assertEquals(1, elements.size());
        Object element = elements.elementAt(0);
        assertEquals(2, Flow.num(element, "assetIndex"));
        assertEquals(2, Flow.num(element, "flagIndex"));
        Image picture = Flow.background(phone);
        int w = ((Image) Phone.get(element, "image")).getWidth(), h = ((Image) Phone.get(element, "image")).getHeight();
        int x = (picture.getWidth() - w) >> 1, y = (picture.getHeight() - h) >> 1;
        assertEquals(x, Flow.num(element, "offsetX"));
        assertEquals(y, Flow.num(element, "offsetY"));

        assertEquals(1, Flow.num(screen, "mode")); // placed in move mode
        phone.press(Phone.LEFT);
        assertTrue(Flow.num(element, "offsetX") < x);
        phone.press(Phone.SOFT_RIGHT); // cancel
        assertEquals(x, Flow.num(element, "offsetX"));
        assertEquals(0, Flow.num(screen, "mode"));
        phone.press(Phone.FIRE, Phone.DOWN, Phone.SOFT_LEFT); // move again, OK
        int moved = Flow.num(element, "offsetY");
        assertTrue(moved > y);

        phone.press(Phone.RIGHT, Phone.FIRE); // resize
        assertEquals(2, Flow.num(screen, "mode"));
        phone.press(Phone.RIGHT);
        assertEquals(w + 2, ((Image) Phone.get(element, "image")).getWidth());
        Phone.call(element, "resize", 10000, 1);
        Image bounded = (Image) Phone.get(element, "image");
        assertEquals(w * 150 / 100, bounded.getWidth());
        assertEquals(h * 10 / 100, bounded.getHeight());
        phone.press(Phone.SOFT_RIGHT); // cancel
        assertEquals(w, ((Image) Phone.get(element, "image")).getWidth());
        assertEquals(h, ((Image) Phone.get(element, "image")).getHeight());
        phone.press(Phone.FIRE, Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT); // OK keeps the wider element
        assertEquals(w + 2, ((Image) Phone.get(element, "image")).getWidth());
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");

        Flow.choose(phone, 2); // pick it, move it, cancel from the menu restores the visit
        phone.await("PICK");
        phone.press(Phone.FIRE);
        phone.await("MOVE_RESIZE");
        phone.press(Phone.LEFT, Phone.FIRE, Phone.UP, Phone.SOFT_LEFT);
        assertTrue(Flow.num(element, "offsetY") < moved);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        assertEquals(moved, Flow.num(element, "offsetY"));

        Flow.choose(phone, 3);
        phone.await("TRASH");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        assertEquals(0, elements.size());

        Flow.choose(phone, 6);
        phone.await("CAMERA");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        for (int i = 0; i < 10 && Flow.selectedId(phone) != 0; i++) {
            phone.press(Phone.RIGHT);
        }
        assertTrue(Flow.quitBy(Phone.FIRE));
    }
}
