/*
 * Tests the element chooser reached by fire from the edit menu. The right key changes the flag and
 * its preview image. Left, left, up then lands on flag 32 with element 3. The left soft key places
 * that pair as the only item and opens the move state with it as the target.
 */
package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** A flag and an element chosen; the coloured element is placed and the move mode opens. */
public class ElementTest {

    @Test
    public void chosenFlagAndElementArePlacedForMoving() throws Exception {
        Phone phone = new Steps().start();
        Steps.toEdit(phone);
        phone.press(Phone.FIRE);
        phone.await("ELEMENT");
        Object pick = phone.state("ELEMENT");
        // The preview is copied to a pixel array before the key press, so the later comparison
        // checks the content even if the same Image object is reused.
        int[] first = pixels((Image) Phone.get(pick, "preview"));
        phone.press(Phone.RIGHT);
        assertEquals(2, Steps.field(pick, "flagIndex"));
        assertFalse(Arrays.equals(first, pixels((Image) Phone.get(pick, "preview"))));
        phone.press(Phone.LEFT, Phone.LEFT, Phone.UP);
        // From flag 2, two left presses and one up reach flag 32, so left and up step through the
        // flags in a way that wraps.
        assertEquals(32, Steps.field(pick, "flagIndex"));
        assertEquals(3, Steps.field(pick, "elementId"));

        phone.press(Phone.SOFT_LEFT);
        phone.await("MOVE_RESIZE");
        Vector items = (Vector) phone.get("items");
        assertEquals(1, items.size());
        Object sprite = items.elementAt(0);
        assertEquals(32, Steps.field(sprite, "flagIndex"));
        assertEquals(3, Steps.field(sprite, "elementIndex"));
        assertEquals(sprite, Phone.get(phone.state("MOVE_RESIZE"), "target"));
        assertEquals(1, Steps.field(phone.state("MOVE_RESIZE"), "mode"));
    }

    /**
     * Reads the whole image as ARGB, one int per pixel, row by row, with the scan length equal to
     * the width.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
