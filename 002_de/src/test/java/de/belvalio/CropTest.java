package de.belvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import de.belvalio.testkit.Phone;

/**
 * The crop screen rotates left and right (width and height swap, the picture and the
 * crop margins turn with it), moves an edge within the picture, cancel restores the edge, OK crops
 * and scales to the canvas and opens the edit menu.
 */
public class CropTest {

    private Object cut;

    private int[] box() throws Exception {
        return new int[] {Flow.num(cut, "cropTop"), Flow.num(cut, "cropRight"), Flow.num(cut, "cropBottom"),
            Flow.num(cut, "cropLeft")};
    }

    @Test
    public void rotateMoveEdgesCancelAndCrop() throws Exception {
        Phone phone = Flow.toCrop();
        cut = phone.state("CUT");
        int w = Flow.background(phone).getWidth(), h = Flow.background(phone).getHeight();
        // the opening animation leaves the box 10 pixels in; the bottom starts one pixel higher
        assertArrayEquals(new int[] {10, w - 10, h - 11, 10}, box());

        phone.press(Phone.FIRE); // first item: rotate left
        Image turned = Flow.background(phone);
        assertEquals(h, turned.getWidth());
        assertEquals(w, turned.getHeight());
        assertArrayEquals(new int[] {Phone.GREEN, Phone.YELLOW, Phone.RED, Phone.BLUE}, Flow.quadrants(turned));
        assertArrayEquals(new int[] {10, h - 11, w - 10, 10}, box());

        phone.press(Phone.RIGHT, Phone.FIRE); // rotate right turns it back
        assertEquals(w, Flow.background(phone).getWidth());
        assertArrayEquals(new int[] {Phone.RED, Phone.GREEN, Phone.BLUE, Phone.YELLOW}, Flow.quadrants(Flow.background(phone)));
        assertArrayEquals(new int[] {10, w - 10, h - 11, 10}, box());

        phone.press(Phone.RIGHT, Phone.FIRE); // bottom edge
        assertEquals(2, Flow.num(cut, "cropMode"));
        phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(h - 14, Flow.num(cut, "cropBottom"));
        phone.press(Phone.SOFT_RIGHT); // cancel
        assertEquals(h - 11, Flow.num(cut, "cropBottom"));

        phone.press(Phone.FIRE); // the bottom edge again: it stops at the picture's height
        Phone.set(cut, "cropBottom", Integer.valueOf(h - 1));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(h, Flow.num(cut, "cropBottom"));
        phone.press(Phone.SOFT_LEFT);

        phone.press(Phone.RIGHT, Phone.FIRE); // top edge: it stops at 0
        Phone.set(cut, "cropTop", Integer.valueOf(1));
        phone.press(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertArrayEquals(new int[] {4, w - 10, h, 10}, box());

        phone.press(Phone.SOFT_LEFT); // OK
        phone.await("EDIT");
        int cw = w - 20, ch = h - 4;
        Image cropped = Flow.background(phone);
        int canvasW = ((Integer) phone.get("canvasWidth")).intValue();
        int canvasH = ((Integer) phone.get("canvasHeight")).intValue();
        // scaled to fill the canvas on one side, the aspect kept
        assertEquals(Math.min(canvasW, canvasH * cw / ch), cropped.getWidth(), 1);
        assertEquals(cropped.getWidth() * ch / cw, cropped.getHeight(), 1);
        assertArrayEquals(new int[] {Phone.RED, Phone.GREEN, Phone.BLUE, Phone.YELLOW}, Flow.quadrants(cropped));
    }

    @Test
    public void edgeStopsTwoPixelsBeforeTheOppositeAndTheThinBoxCrops() throws Exception {
        Phone phone = Flow.toCrop();
        cut = phone.state("CUT");
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // bottom edge
        int top = Flow.num(cut, "cropTop");
        Phone.set(cut, "cropBottom", Integer.valueOf(top + 2));
        phone.press(Phone.UP);
        assertEquals(top + 2, Flow.num(cut, "cropBottom"));
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT); // keep the edge, OK
        phone.await("EDIT");
    }
}
