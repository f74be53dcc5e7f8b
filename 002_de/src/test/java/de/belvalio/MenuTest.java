package de.belvalio;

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
        Phone phone = Flow.toEdit();
        // element, save, recipient, camera, exit
        assertEquals(Arrays.asList(1, 4, 5, 6, 0), Flow.actions(phone));
        // with nothing selected, an arrow key selects the first entry and highlights it
        Object toolBar = phone.get("toolBar"), first = ((Vector) Phone.get(toolBar, "items")).elementAt(0);
        Phone.call(first, "setSelected", false);
        phone.press(Phone.RIGHT);
        assertSame(first, Phone.get(toolBar, "selectedItem"));
        assertTrue((Boolean) Phone.get(first, "selected"));
        Object element = Flow.place(phone);
        // pick and trash once there is an element
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 0), Flow.actions(phone));

        // a new photo from the menu: back returns to the menu
        Flow.choose(phone, 6);
        phone.await("CAMERA");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");

        // five elements: no more element entry
        Vector elements = (Vector) phone.get("elements");
        while (elements.size() < 5) {
            elements.addElement(element);
        }
        Flow.choose(phone, 2);
        phone.await("PICK");
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 0), Flow.actions(phone));
    }
}
