package de.belvalio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import de.belvalio.testkit.Phone;

/** Shared steps of the part 002 tests: start with a given camera picture, reach states, use menus. */
final class Flow {

    private Flow() {
    }

    /** Starts the MIDlet with a camera that sees red, green / blue, yellow quadrants. */
    static Phone start() throws Exception {
        Phone.cameraSees(Phone.home("C:/Data/Images"), 80, 60);
        Phone phone = Phone.start("de.belvalio.BelvaLioMIDlet", "de.fendevia.state.State");
        phone.await("SPLASH");
        return phone;
    }

    /** From the splash through intro and camera to the crop screen, past its opening animation. */
    static Phone toCrop() throws Exception {
        Phone phone = start();
        phone.press(Phone.FIRE);
        phone.await("INFO");
        phone.press(Phone.FIRE);
        phone.await("CAMERA");
        phone.press(Phone.FIRE);
        phone.await("CUT");
        until(phone.state("CUT"), "openingCountdown", 0);
        return phone;
    }

    static Phone toEdit() throws Exception {
        Phone phone = toCrop();
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        return phone;
    }

    /** From the edit menu: places the first flag's first kit and OKs it back to the menu. */
    static Object place(Phone phone) throws Exception {
        choose(phone, 1);
        phone.await("ELEMENT");
        phone.press(Phone.FIRE);
        phone.await("MOVE_RESIZE");
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        phone.await("EDIT");
        return ((Vector) phone.get("elements")).lastElement();
    }

    static void until(Object target, String field, int value) throws Exception {
        for (int i = 0; i < 100 && num(target, field) != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(field, value, num(target, field));
        Thread.sleep(200);
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Phone.get(target, field)).intValue();
    }

    /** The action ids of the tool bar's entries, in order. */
    static List<Integer> actions(Phone phone) throws Exception {
        List<Integer> actions = new ArrayList<Integer>();
        for (Object item : (Vector) Phone.get(phone.get("toolBar"), "items")) {
            actions.add(num(item, "id"));
        }
        return actions;
    }

    /** Moves the tool bar selection to the item with the id and fires it. */
    static void choose(Phone phone, int id) throws Exception {
        for (int i = 0; i < 10 && num(Phone.get(phone.get("toolBar"), "selectedItem"), "id") != id; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(id, num(Phone.get(phone.get("toolBar"), "selectedItem"), "id"));
        phone.press(Phone.FIRE);
    }

    /** True once the MIDlet has ended and released its states. */
    static boolean awaitEnd(Phone phone) throws Exception {
        for (int i = 0; i < 100 && !(phone.ended() && phone.get("states") == null); i++) {
            Thread.sleep(50);
        }
        return phone.ended() && phone.get("states") == null;
    }

    static Image background(Phone phone) throws Exception {
        return (Image) phone.get("background");
    }

    /** The colours at the centres of the four quadrants: top left, top right, bottom left, bottom right. */
    static int[] quadrants(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        return new int[] {Phone.rgb(image, w / 4, h / 4), Phone.rgb(image, w * 3 / 4, h / 4),
            Phone.rgb(image, w / 4, h * 3 / 4), Phone.rgb(image, w * 3 / 4, h * 3 / 4)};
    }
}
