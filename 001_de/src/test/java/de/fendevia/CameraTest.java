/*
 * Drives the MIDlet on the emulated phone from the intro into the camera. One test fires a
 * snapshot and checks the crop screen's background against the four-coloured camera picture set up
 * by Steps.start. The other test leaves the camera with the right soft key and waits for the app
 * to end.
 */
package de.fendevia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Intro, camera preview, fire takes the snapshot and the crop screen holds that picture. */
public class CameraTest {

    @Test
    public void snapshotOpensCropWithThePicture() throws Exception {
        Phone phone = new Steps().start();
        phone.press('5');
        phone.await("CAMERA");
        phone.press(Phone.FIRE);
        phone.await("CUT");
        Image picture = (Image) phone.get("background");
        // scaled to the screen above the bar
        int w = ((Integer) phone.get("width")).intValue(), h = ((Integer) phone.get("barY")).intValue();
        assertEquals(w, picture.getWidth());
        assertEquals(h, picture.getHeight());
        // Each quarter point lies in the middle of one quadrant, away from edges blurred by
        // scaling. For example, a width of 240 samples at x = 60 and x = 180.
        assertEquals(Phone.RED, Phone.rgb(picture, w / 4, h / 4));
        assertEquals(Phone.GREEN, Phone.rgb(picture, w * 3 / 4, h / 4));
        assertEquals(Phone.BLUE, Phone.rgb(picture, w / 4, h * 3 / 4));
        assertEquals(Phone.YELLOW, Phone.rgb(picture, w * 3 / 4, h * 3 / 4));
    }

    @Test
    public void backFromTheFirstCameraEndsTheApp() throws Exception {
        Phone phone = new Steps().start();
        phone.press('5');
        phone.await("CAMERA");
        phone.press(Phone.SOFT_RIGHT);
        Steps.awaitEnd(phone);
    }
}
