package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Config read, splash, a key on to the intro with its animation running; destroyApp ends it. */
public class StartTest {

    @Test
    public void splashIntroThenDestroy() throws Exception {
        Phone phone = Flow.start();
        assertNotNull(Phone.get(phone.state("SPLASH"), "splashImage"));
        assertNotNull(Phone.get(phone.state("SPLASH"), "logoImage"));
        assertEquals(11999, ((Integer) Phone.get(phone.type("de.fendevia.util.Handset"), "handsetId")).intValue());
        phone.press('5');
        phone.await("INFO");
        Object animation = Phone.get(phone.state("INFO"), "animation");
        int first = Flow.num(animation, "currentFrame");
        Thread.sleep(1000);
        assertNotEquals(first, Flow.num(animation, "currentFrame"));
        // the intro's gradient bands: a single row takes the start colour
        Image row = (Image) Phone.call(phone.type("de.belvalio.ImageTools"), "createGradient", 0x102030, 0xFFFFFF, 4, 1);
        assertEquals(0x102030, Phone.rgb(row, 0, 0));

        Phone.call(org.microemu.MIDletBridge.getCurrentMIDlet(), "destroyApp", Boolean.TRUE);
        assertTrue(Flow.awaitEnd(phone));
    }
}
