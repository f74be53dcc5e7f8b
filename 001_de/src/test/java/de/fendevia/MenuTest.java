package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** The edit menu's entries follow the element count and open their states. */
public class MenuTest {

    @Test
    public void entriesFollowTheElementsAndOpenTheirStates() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        // element, save, camera, exit
        assertEquals(Arrays.asList(1, 4, 6, 0), Steps.actions(phone));
        Object element = Steps.placeElement(phone);
        // pick and trash once there is an element
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 0), Steps.actions(phone));

        // a new photo from the menu: back returns to the menu
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.await("CAMERA");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");

        // five elements: no more element entry
        Vector items = (Vector) phone.get("items");
        while (items.size() < 5) {
            items.addElement(element);
        }
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.await("PICK");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        assertEquals(Arrays.asList(2, 3, 4, 6, 0), Steps.actions(phone));
    }

    @Test
    public void arrowWithNothingFocusedSelectsTheFirstEntry() throws Exception {
        Phone phone = new Steps().start();
        Object bar = phone.type("de.fendevia.ItemBar").getConstructors()[0].newInstance(null, null, null, null, 18);
        Phone.call(bar, "addItem", 0, 1);
        Phone.call(bar, "addItem", 1, 2);
        Phone.call(bar, "keyPressed", Phone.RIGHT);
        Object first = Phone.call(bar, "getItem", 0);
        assertSame(first, Phone.call(bar, "getFocused"));
        assertTrue((Boolean) Phone.get(first, "selected"));
    }
}
