/*
 * Saves from the edit menu and checks the result. The checks cover the status animation's result
 * frames and the single JPEG in the emulator's file system under user.home, including its size and
 * a red sample. Then OK leads back to the menu.
 */
package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/**
 * Save writes the composed picture as JPEG to C:/Data/Images/fanface_<date>_<time>.jpg
 * with the status animation, shows the result, and its OK returns to the edit menu; the menu's
 * recipient entry opens the recipient menu.
 */
public class SaveTest {

    @Test
    public void savesJpegThenBackToMenu() throws Exception {
        Phone phone = Flow.toEdit();
        Image picture = Flow.background(phone);
        Flow.choose(phone, 4);
        phone.await("SAVE");
        Object save = phone.state("SAVE");
        // Polls up to 200 times 50 ms, 10 seconds, until the toolbar has a left item. The test
        // takes that as the save being finished.
        for (int i = 0; i < 200 && Phone.get(phone.get("toolBar"), "leftItem") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(Phone.get(phone.get("toolBar"), "leftItem"));
        assertEquals(Boolean.TRUE, Phone.get(save, "saved"));
        // The pause lets the animation reach its result frames, accepted in the range 17 to 22.
        Thread.sleep(1500);
        int frame = Flow.num(Phone.get(save, "statusAnimation"), "currentFrame");
        assertTrue("result frame " + frame, frame >= 17 && frame <= 22);

        File[] saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/C:/Data/Images").listFiles();
        // Exactly one file is expected, so any file left in this folder by an earlier run makes
        // the test fail.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("fanface_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        BufferedImage jpeg = ImageIO.read(saved[0]);
        assertEquals(picture.getWidth(), jpeg.getWidth());
        assertEquals(picture.getHeight(), jpeg.getHeight());
        int red = jpeg.getRGB(jpeg.getWidth() / 4, jpeg.getHeight() / 4);
        // The thresholds only require a strong red, which allows for JPEG's lossy compression.
        assertTrue(Integer.toHexString(red), (red >> 16 & 0xFF) > 200 && (red >> 8 & 0xFF) < 60 && (red & 0xFF) < 60);

        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        Flow.choose(phone, 5);
        phone.await("RECIPIENT");
    }
}
