package de.belvalio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** The menu's exit entry and any key on the error screen end the MIDlet. */
public class ExitTest {

    @Test
    public void menuExitEndsTheApp() throws Exception {
        Phone phone = Flow.toEdit();
        Flow.choose(phone, 0);
        assertTrue(Flow.awaitEnd(phone));
    }

    @Test
    public void keyOnErrorScreenExits() throws Exception {
        Phone phone = Flow.start();
        Phone.call(phone.type("de.fendevia.state.State"), "switchTo", "ERROR");
        phone.await("ERROR");
        phone.press(Phone.FIRE);
        assertTrue(Flow.awaitEnd(phone));
    }
}
