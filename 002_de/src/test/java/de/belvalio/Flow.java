package de.belvalio;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import de.fanface.testkit.Phone;

/** Shared steps of the part 002 tests: start with a given camera picture, reach states, use menus. */
final class Flow {

    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

    private Flow() {
    }

    /** Starts the MIDlet with a camera that sees red, green / blue, yellow quadrants. */
    static Phone start() throws Exception {
        BufferedImage picture = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                picture.setRGB(x, y, y < 30 ? (x < 40 ? RED : GREEN) : (x < 40 ? BLUE : YELLOW));
            }
        }
        File file = new File(Phone.home("C:/Data/Images"), "camera.png");
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.image", file.getPath());
        Phone phone = Phone.start("de.belvalio.BelvaLioMIDlet", "de.fendevia.state.State");
        phone.await("SPLASH");
        return phone;
    }

    /** From the splash through intro and camera to the crop screen, past its opening animation. */
    static Phone toCrop() throws Exception {
        Phone phone = start();
        phone.press(Phone.FIRE);
        phone.await("INFO");
        phone.press(Phone.FIRE);
        phone.await("CAMERA");
        phone.press(Phone.FIRE);
        phone.await("CUT");
        until(phone.state("CUT"), "repeatCountdown", 0);
        return phone;
    }

    static Phone toEdit() throws Exception {
        Phone phone = toCrop();
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
        return phone;
    }

    static void until(Object target, String field, int value) throws Exception {
        for (int i = 0; i < 100 && num(target, field) != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(field, value, num(target, field));
        Thread.sleep(200);
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Phone.get(target, field)).intValue();
    }

    static Object toolBar(Phone phone) throws Exception {
        return phone.get("toolBar");
    }

    static int selectedId(Phone phone) throws Exception {
        return num(Phone.get(toolBar(phone), "selectedItem"), "id");
    }

    /** Moves the tool bar selection to the item with the id and fires it. */
    static void choose(Phone phone, int id) throws Exception {
        for (int i = 0; i < 10 && selectedId(phone) != id; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(id, selectedId(phone));
        phone.press(Phone.FIRE);
    }

    /** A key that ends the MIDlet: sent without waiting for the event thread, which ends with it. */
    static boolean quitBy(int key) throws Exception {
        DisplayAccess display = Phone.display();
        display.keyPressed(key);
        display.keyReleased(key);
        return exited();
    }

    static Image background(Phone phone) throws Exception {
        return (Image) phone.get("background");
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The colours at the centres of the four quadrants: top left, top right, bottom left, bottom right. */
    static int[] quadrants(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        return new int[] {rgb(image, w / 4, h / 4), rgb(image, w * 3 / 4, h / 4), rgb(image, w / 4, h * 3 / 4),
            rgb(image, w * 3 / 4, h * 3 / 4)};
    }

    /** True once the MIDlet has ended: MicroEmulator shows its launcher again. */
    static boolean exited() throws Exception {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("de."); i++) {
            Thread.sleep(50);
        }
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("de.");
    }
}
