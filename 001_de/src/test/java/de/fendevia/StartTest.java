package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Job 1 and 2: config read, splash, a key on to the intro with its animation running. */
public class StartTest {

    @Test
    public void splashThenIntro() throws Exception {
        Phone.home("c:");
        Phone phone = Phone.start("de.fendevia.BelvaLioMIDlet", "de.brironor.state.AppState");
        phone.await("SPLASH");
        assertNotNull(Phone.get(phone.state("SPLASH"), "splashImage"));
        assertEquals(11001, ((Integer) Phone.get(phone.type("de.fendevia.util.Handset"), "handsetId")).intValue());
        phone.press('5');
        phone.await("INFO");
        Object animation = Phone.get(phone.state("INFO"), "animation");
        int first = ((Integer) Phone.call(animation, "getCurrentFrame")).intValue();
        Thread.sleep(1500);
        assertNotNull(animation);
        assertEquals(true, first != ((Integer) Phone.call(animation, "getCurrentFrame")).intValue());
    }
}
