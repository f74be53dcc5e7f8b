package de.belvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/**
 * A key on the intro opens the camera preview; fire takes the snapshot and opens the crop
 * screen with it; back from the crop screen returns to the camera, back from the camera opened by the
 * intro ends the MIDlet.
 */
public class CameraTest {

    @Test
    public void snapshotToCropThenBack() throws Exception {
        Phone phone = Flow.start();
        phone.press(Phone.FIRE);
        phone.await("INFO");
        phone.press(Phone.DOWN);
        phone.await("CAMERA");
        Object camera = Phone.get(phone.state("CAMERA"), "player");
        assertEquals(400, ((Integer) Phone.call(camera, "getState")).intValue()); // Player.STARTED

        phone.press(Phone.FIRE);
        phone.await("CUT");
        Image picture = Flow.background(phone);
        assertEquals(4 * picture.getHeight() / 3, picture.getWidth(), 1);
        assertArrayEquals(new int[] {Phone.RED, Phone.GREEN, Phone.BLUE, Phone.YELLOW}, Flow.quadrants(picture));

        Flow.until(phone.state("CUT"), "openingCountdown", 0);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("CAMERA");
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Flow.awaitEnd(phone));
    }
}
