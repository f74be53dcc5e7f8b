package de.belvalio;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Without its config the MIDlet shows the start error Alert. */
public class StartWithoutConfigTest {

    @Test
    public void showsErrorAlert() throws Exception {
        Phone.home("C:/Data/Images");
        assertTrue(Phone.startWithoutConfig("de.belvalio.BelvaLioMIDlet", "de.fendevia.state.State") instanceof Alert);
    }
}
