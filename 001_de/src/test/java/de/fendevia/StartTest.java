/*
 * Checks start-up with c: as the home. The MIDlet shows a splash image and records handset id
 * 11001, then a key opens the intro, whose animation frame must change within 1.5 s. A second test
 * calls the gradient helper directly, then Animation.load on a hand-written file whose pixel data
 * is cut short.
 */
package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Config read, splash, a key on to the intro with its animation running. */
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
        // The sleep gives the animation time to step. Only a frame different from the first
        // reading is required, not a particular one.
        Thread.sleep(1500);
        assertNotNull(animation);
        assertEquals(true, first != ((Integer) Phone.call(animation, "getCurrentFrame")).intValue());
    }

    @Test
    public void introArtFromOneRowAndFromATruncatedFile() throws Exception {
        Phone phone = new Steps().start();
        Image row = (Image) Phone.call(phone.type("de.fendevia.ImageUtils"), "createGradient", 0x0000FF, 0xFFFFFF, 4, 1);
        assertEquals(Phone.BLUE, Phone.rgb(row, 3, 0));
        // one frame of 8x2 pixels needs 4 data bytes, the file ends after 2: no animation
        File ani = new File("target/classes/truncated.ani");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(ani));
        // 16 pixels in 4 bytes means two bits per pixel, so the 2 bytes written after the header
        // ints leave the frame half filled.
        out.writeInt(0x414E494D);
        for (int i : new int[] { 1, 8, 2, 0, 0x404040, 0x808080, 0xFFFFFF }) {
            out.writeInt(i);
        }
        out.write(new byte[2]);
        out.close();
        try {
            assertNull(Phone.call(phone.type("de.fendevia.Animation"), "load", "/truncated.ani"));
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the file in target/classes
            // for later tests.
            ani.delete();
        }
    }
}
