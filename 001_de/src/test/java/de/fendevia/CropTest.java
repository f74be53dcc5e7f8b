package de.fendevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/** Choose an edge, move it, OK or cancel it; OK crops, scales and opens the edit menu. */
public class CropTest {

    @Test
    public void movedEdgesCropAndScaleThePicture() throws Exception {
        Phone phone = new Steps().start();
        Steps.toCrop(phone);
        Object crop = phone.state("CUT");
        int h = ((Image) phone.get("background")).getHeight();
        // the bar opens on the bottom edge
        phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(h - 10 - 5, Steps.field(crop, "cropBottom"));
        // left edge (third entry): moved, then cancelled
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(13, Steps.field(crop, "cropLeft"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Steps.field(crop, "cropLeft"));
        int cutWidth = Steps.field(crop, "cropRight") - 10, cutHeight = Steps.field(crop, "cropBottom") - 10;

        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        Image picture = (Image) phone.get("background");
        assertTrue(picture.getWidth() > cutWidth);
        assertEquals((double) cutHeight / cutWidth, (double) picture.getHeight() / picture.getWidth(), 0.02);
        assertEquals(Phone.RED, Phone.rgb(picture, 0, 0));
        assertEquals(Phone.YELLOW, Phone.rgb(picture, picture.getWidth() - 1, picture.getHeight() - 1));
    }

    @Test
    public void edgesStopAtTheImageAndAtTheOppositeEdge() throws Exception {
        Phone phone = new Steps().start();
        Steps.toCrop(phone);
        Object crop = phone.state("CUT");
        int w = ((Image) phone.get("background")).getWidth();
        // top edge (second entry) up past the image: stops at 0
        phone.press(Phone.RIGHT, Phone.FIRE);
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(0, Steps.field(crop, "cropTop"));
        // right edge (fourth entry) out past the image: stops at its width
        phone.press(Phone.SOFT_LEFT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(w, Steps.field(crop, "cropRight"));
        // left edge towards the right one: stops two pixels before it, and OK crops those
        Phone.set(crop, "cropLeft", Integer.valueOf(w - 3));
        phone.press(Phone.SOFT_LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(w - 2, Steps.field(crop, "cropLeft"));
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        phone.await("EDIT");
        assertEquals(Phone.GREEN, Phone.rgb((Image) phone.get("background"), 0, 0));
    }
}
