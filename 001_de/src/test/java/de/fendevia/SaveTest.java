/*
 * Places one element, opens the save state from the menu bar and checks the written file. It waits
 * up to ten seconds for the bar's left slot to be set, then checks the status animation's frame
 * range. It then reads the single file in the emulator's c:/pictures folder with ImageIO and
 * compares its size and colours with the composed buffer. The left soft key finally returns to the
 * edit menu.
 */
package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** The composed picture saved as GIF under c:/pictures with the status animation, then back. */
public class SaveTest {

    @Test
    public void composedPictureIsWrittenAsGif() throws Exception {
        Steps steps = new Steps();
        Phone phone = steps.start();
        Steps.toEdit(phone);
        Object sprite = Steps.placeElement(phone);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.await("SAVE");
        Object save = phone.state("SAVE");
        Object bar = phone.get("toolBar");
        // Polls every 50 ms, at most 200 times, taking a filled left slot as the sign that saving
        // has finished.
        for (int i = 0; i < 200 && Phone.call(bar, "getLeftSlot") == null; i++) {
            Thread.sleep(50);
        }
        // saved: the code plays frames 17 to 22
        assertEquals(17, Steps.field(save, "minFrame"));
        Thread.sleep(500);
        int frame = (Integer) Phone.call(Phone.get(save, "statusAnimation"), "getCurrentFrame");
        assertTrue(frame >= 17 && frame <= 22);

        File[] saved = new File(steps.home, ".microemulator/filesystem/c:/pictures").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("fanface_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.gif"));
        BufferedImage gif = ImageIO.read(saved[0]);
        Image composed = (Image) phone.get("buffer");
        assertEquals(composed.getWidth(), gif.getWidth());
        assertEquals(composed.getHeight(), gif.getHeight());
        // GIF keeps a reduced palette: colours close to the composed picture's
        assertClose(Phone.RED, gif.getRGB(0, 0));
        // Samples the element's centre, so the compared pixel shows the element rather than the
        // background.
        int x = Steps.field(sprite, "posX") + (Integer) Phone.call(sprite, "getWidth") / 2;
        int y = Steps.field(sprite, "posY") + (Integer) Phone.call(sprite, "getHeight") / 2;
        assertClose(Phone.rgb(composed, x, y), gif.getRGB(x, y));

        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
    }

    static void assertClose(int want, int got) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) each within 24, and ignores
        // alpha.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(want >> shift & 0xFF, got >> shift & 0xFF, 24);
        }
    }
}
