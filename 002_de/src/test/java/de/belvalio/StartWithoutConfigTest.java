package de.belvalio;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import de.fanface.testkit.Phone;

/** Job 1: without its config the MIDlet shows the start error Alert. */
public class StartWithoutConfigTest {

    private final File config = new File("target/classes/config.properties");
    private final File hidden = new File("target/classes/config.properties.off");

    @Test
    public void showsErrorAlert() throws Exception {
        assertTrue(config.renameTo(hidden));
        Phone.home("C:/Data/Images");
        Phone phone = Phone.start("de.belvalio.BelvaLioMIDlet", "de.fendevia.state.State");
        assertTrue(phone.screen() instanceof Alert);
    }

    @After
    public void restore() {
        hidden.renameTo(config);
    }
}
