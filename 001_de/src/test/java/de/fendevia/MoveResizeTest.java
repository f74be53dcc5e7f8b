/*
 * Exercises the move-and-resize state on a placed element through key presses. OK in a sub-mode
 * keeps the change and that sub-mode's cancel restores it. The screen's own cancel undoes every
 * edit made since the state was entered. Positions and sizes are read reflectively from the
 * sprite. Two tests skip the keys: one calls onAction(-2) on a state with no target, the other
 * calls resize directly to check its limits.
 */
package de.fendevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Move and resize the placed element; OK keeps, cancel restores. */
public class MoveResizeTest {

    @Test
    public void okKeepsAndCancelRestores() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        phone.press(Phone.FIRE);
        phone.await("ELEMENT");
        phone.press(Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        Object sprite = Phone.get(phone.state("MOVE_RESIZE"), "target");
        int x = Steps.field(sprite, "posX"), y = Steps.field(sprite, "posY");
        int w = (Integer) Phone.call(sprite, "getWidth");

        // move: right 3, down 1, OK keeps
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(x + 3, Steps.field(sprite, "posX"));
        assertEquals(y + 1, Steps.field(sprite, "posY"));
        // move again, cancel restores
        phone.press(Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.SOFT_RIGHT);
        assertEquals(x + 3, Steps.field(sprite, "posX"));
        // resize (second entry): wider by 2 around the centre, OK keeps
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(w + 2, ((Integer) Phone.call(sprite, "getWidth")).intValue());
        // Widening by 2 around the centre moves the left edge by 1, so posX goes from x + 3 to x +
        // 2.
        assertEquals(x + 2, Steps.field(sprite, "posX"));
        // resize, cancel restores size and place
        phone.press(Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.SOFT_RIGHT);
        // The cancelled narrowing leaves both width and position where the previous OK put them.
        assertEquals(w + 2, ((Integer) Phone.call(sprite, "getWidth")).intValue());
        assertEquals(x + 2, Steps.field(sprite, "posX"));

        // OK in the bar keeps all and returns to the menu
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        assertEquals(w + 2, ((Integer) Phone.call(sprite, "getWidth")).intValue());
    }

    @Test
    public void cancelOnTheScreenRestoresWhereItCameFrom() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        Object sprite = Steps.placeElement(phone);
        int x = Steps.field(sprite, "posX");
        int w = (Integer) Phone.call(sprite, "getWidth");
        // pick it again, move and resize it, then cancel the whole screen
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await("PICK");
        phone.press(Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        // Fire enters move, right moves one pixel, OK keeps it. Then right focuses resize, fire,
        // right widens by 2, OK keeps it. The sprite is thus changed twice before the whole screen
        // is cancelled.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(w + 2, ((Integer) Phone.call(sprite, "getWidth")).intValue());
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
        // The screen's cancel goes back to the state at entry into MOVE_RESIZE, not to the last
        // sub-mode OK.
        assertEquals(x, Steps.field(sprite, "posX"));
        assertEquals(w, ((Integer) Phone.call(sprite, "getWidth")).intValue());
    }

    @Test
    public void cancelWithoutAnElementReturnsToTheMenu() throws Exception {
        Phone phone = new Steps().start();
        // With nothing placed, the state has no target; -2 is the action id this test sends to
        // cancel.
        Phone.call(phone.state("MOVE_RESIZE"), "onAction", -2);
        phone.await("EDIT");
    }

    @Test
    public void sizeStaysBetweenATenthAndOneAndAHalfOfTheElement() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        Object sprite = Steps.placeElement(phone);
        int w = (Integer) Phone.call(sprite, "getWidth"), h = (Integer) Phone.call(sprite, "getHeight");
        Phone.call(sprite, "load");
        // The requests 1 and 1000 lie far outside the range. For an element 40 wide, 1 gives 40 /
        // 10 = 4 and 1000 gives 40 * 3 / 2 = 60.
        Phone.call(sprite, "resize", 1, 1);
        assertEquals(w / 10, ((Integer) Phone.call(sprite, "getWidth")).intValue());
        assertEquals(h / 10, ((Integer) Phone.call(sprite, "getHeight")).intValue());
        Phone.call(sprite, "resize", 1000, 1000);
        assertEquals(w * 3 / 2, ((Integer) Phone.call(sprite, "getWidth")).intValue());
        assertEquals(h * 3 / 2, ((Integer) Phone.call(sprite, "getHeight")).intValue());
    }
}
