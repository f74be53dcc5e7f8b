package de.fendevia;

import java.io.File;

import de.belvalio.testkit.Phone;

/** The ways into part 001 that its tests share: start with a camera picture, intro, snapshot, crop. */
final class Steps {

    File home;

    /** A 200x150 picture in four coloured quadrants for the camera, then the MIDlet up to the intro. */
    Phone start() throws Exception {
        home = Phone.home("c:");
        Phone.cameraSees(home, 200, 150);
        Phone phone = Phone.start("de.fendevia.BelvaLioMIDlet", "de.brironor.state.AppState");
        phone.await("SPLASH");
        phone.press('5');
        phone.await("INFO");
        return phone;
    }

    /** From the intro through the camera's snapshot to the crop screen, once it takes keys. */
    static void toCrop(Phone phone) throws Exception {
        phone.press('5');
        phone.await("CAMERA");
        phone.press(Phone.FIRE);
        phone.await("CUT");
        while (((Integer) Phone.get(phone.state("CUT"), "shrinkCount")).intValue() > 0) {
            Thread.sleep(50);
        }
    }

    /** Crop as it opens (OK), into the edit menu. */
    static void toEdit(Phone phone) throws Exception {
        toCrop(phone);
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
    }

    /** From the edit menu with its element entry focused: place flag 1, element 1, back to the menu. */
    static Object placeElement(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        phone.await("ELEMENT");
        phone.press(Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        phone.await("EDIT");
        java.util.Vector items = (java.util.Vector) phone.get("items");
        return items.lastElement();
    }

    /** The action ids of the bar's entries, in order. */
    static java.util.List actions(Phone phone) throws Exception {
        java.util.List actions = new java.util.ArrayList();
        for (Object slot : (java.util.Vector) Phone.get(phone.get("toolBar"), "items")) {
            actions.add(Phone.get(slot, "action"));
        }
        return actions;
    }

    /** setState(null) released the states and destroyed the MIDlet. */
    static void awaitEnd(Phone phone) throws Exception {
        for (int i = 0; i < 100 && phone.get("states") != null; i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertNull(phone.get("states"));
        org.junit.Assert.assertNull(phone.get("current"));
    }

    static int field(Object target, String name) throws Exception {
        return ((Integer) Phone.get(target, name)).intValue();
    }
}
