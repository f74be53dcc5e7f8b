package de.belvalio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.fanface.testkit.Phone;

/** Job 10: any key on the error screen ends the MIDlet. */
public class ExitTest {

    @Test
    public void keyOnErrorScreenExits() throws Exception {
        Phone phone = Flow.start();
        Phone.call(phone.type("de.fendevia.state.State"), "switchTo", "ERROR");
        phone.await("ERROR");
        assertTrue(Flow.quitBy(Phone.FIRE));
    }
}
