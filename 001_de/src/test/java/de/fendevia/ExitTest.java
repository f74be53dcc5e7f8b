package de.fendevia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Exit from the menu, from the error screen, and by destroyApp. */
public class ExitTest {

    @Test
    public void menuExitEndsTheApp() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        // the exit entry is the last: left wraps onto it
        phone.press(Phone.LEFT, Phone.FIRE);
        Steps.awaitEnd(phone);
    }

    @Test
    public void anyKeyOnTheErrorScreenEndsTheApp() throws Exception {
        Phone phone = new Steps().start();
        Phone.call(phone.type("de.brironor.state.AppState"), "setNamedState", "ERROR");
        phone.await("ERROR");
        phone.press('5');
        Steps.awaitEnd(phone);
    }

    @Test
    public void destroyAppReleasesTheStates() throws Exception {
        Phone phone = new Steps().start();
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        Steps.awaitEnd(phone);
        assertTrue(phone.ended());
    }
}
