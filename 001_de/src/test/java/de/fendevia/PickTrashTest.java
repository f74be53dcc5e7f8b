package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Pick a placed element to move it again, or trash it. */
public class PickTrashTest {

    @Test
    public void pickedElementIsEditedAndTrashedOneIsGone() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        Object first = Steps.placeElement(phone);
        Object second = Steps.placeElement(phone);

        // pick: the digit 2 chooses the second element, OK edits it
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("PICK");
        phone.press('2', Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        assertSame(second, Phone.get(phone.state("MOVE_RESIZE"), "target"));
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");

        // trash: down moves from the first to the second and back, the bin deletes the first
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("TRASH");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT);
        phone.await("EDIT");
        Vector items = (Vector) phone.get("items");
        assertEquals(1, items.size());
        assertSame(second, items.elementAt(0));
        assertFalse(items.contains(first));

        // trash left by its cancel entry deletes nothing
        phone.press(Phone.FIRE);
        phone.await("TRASH");
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        assertEquals(1, items.size());
    }

    @Test
    public void arrowsOnAnEmptyListSelectNothing() throws Exception {
        Phone phone = new Steps().start();
        Object pick = phone.state("PICK");
        Phone.call(pick, "keyPressed", Phone.DOWN);
        Phone.call(pick, "keyPressed", Phone.UP);
        assertNull(Phone.get(pick, "selected"));
    }
}
