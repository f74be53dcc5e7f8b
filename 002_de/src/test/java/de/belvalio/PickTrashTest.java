package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Pick a placed element to move it again, or trash it. */
public class PickTrashTest {

    @Test
    public void pickedElementIsEditedAndTrashedOneIsGone() throws Exception {
        Phone phone = Flow.toEdit();
        // with no elements the arrow keys pick nothing
        Object pick = phone.state("PICK");
        Phone.call(pick, "keyPressed", Phone.UP);
        Phone.call(pick, "keyPressed", Phone.DOWN);
        assertNull(Phone.get(pick, "selectedItem"));
        Flow.place(phone);
        Object second = Flow.place(phone);

        // pick: the digit 2 chooses the second element, OK edits it
        Flow.choose(phone, 2);
        phone.await("PICK");
        phone.press('2', Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        assertSame(second, Phone.get(phone.state("MOVE_RESIZE"), "selectedItem"));
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");

        // trash: down moves from the first to the second and back, the bin deletes the first
        Flow.choose(phone, 3);
        phone.await("TRASH");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT);
        phone.await("EDIT");
        Vector elements = (Vector) phone.get("elements");
        assertEquals(1, elements.size());
        assertSame(second, elements.elementAt(0));

        // trash left by its cancel entry deletes nothing
        Flow.choose(phone, 3);
        phone.await("TRASH");
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        assertEquals(1, elements.size());
    }
}
