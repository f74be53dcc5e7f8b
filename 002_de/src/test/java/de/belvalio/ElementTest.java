/*
 * Drives the app from the edit menu into the element chooser. It checks that moving right changes
 * the flag image by comparing pixel arrays. It then picks the second kit and checks that the move
 * screen holds that element as the only placed one, centred on the picture.
 */
package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** A flag and a kit chosen; the element is placed centred and the move mode opens. */
public class ElementTest {

    @Test
    public void chosenFlagAndKitArePlacedForMoving() throws Exception {
        Phone phone = Flow.toEdit();
        Flow.choose(phone, 1);
        phone.await("ELEMENT");
        Object pick = phone.state("ELEMENT");
        // The first flag's pixels are kept so the next flag can be compared by content.
        int[] first = pixels((Image) Phone.get(pick, "flagImage"));
        phone.press(Phone.RIGHT); // second flag
        assertFalse(Arrays.equals(first, pixels((Image) Phone.get(pick, "flagImage"))));
        phone.press(Phone.DOWN, Phone.FIRE); // second kit, OK
        phone.await("MOVE_RESIZE");
        Object screen = phone.state("MOVE_RESIZE"), element = Phone.get(screen, "selectedItem");
        // A Vector equals a one-item list only when it holds exactly this element.
        assertEquals(Arrays.asList(element), phone.get("elements"));
        assertEquals(2, Flow.num(element, "assetIndex"));
        assertEquals(2, Flow.num(element, "flagIndex"));
        Image picture = Flow.background(phone), image = (Image) Phone.get(element, "image");
        // Centring halves the free space: a picture 80 wide with an image 20 wide gives (80 - 20)
        // >> 1 = 30.
        assertEquals((picture.getWidth() - image.getWidth()) >> 1, Flow.num(element, "offsetX"));
        assertEquals((picture.getHeight() - image.getHeight()) >> 1, Flow.num(element, "offsetY"));
        assertEquals(1, Flow.num(screen, "mode"));
    }

    static int[] pixels(Image image) {
        // Scanlength equals the width, so the rows are packed back to back and two images compare
        // pixel by pixel.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
