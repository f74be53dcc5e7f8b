package de.belvalio.testkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator without a window, with its own MIDlet class loader as the
 * README's start does, and drives it by keys. The MIDlet's classes come from that loader, so its
 * state is read by reflection.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Object midlet;

    private final Class stateClass;

    private Phone(Object midlet, Class stateClass) {
        this.midlet = midlet;
        this.stateClass = stateClass;
    }

    /** A fresh home folder with the phone's drives, for the file system that microemu-jsr-75 serves. */
    public static File home(String... drives) throws Exception {
        File home = File.createTempFile("phone", "");
        home.delete();
        for (String drive : drives) {
            new File(home, ".microemulator/filesystem/" + drive).mkdirs();
        }
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

    /** A picture in red, green / blue, yellow quadrants for the camera stand-in to see. */
    public static void cameraSees(File home, int width, int height) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, y < height / 2 ? (x < width / 2 ? RED : GREEN) : (x < width / 2 ? BLUE : YELLOW));
            }
        }
        File file = new File(home, "camera.png");
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    public static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** Starts the MIDlet with its config.properties hidden; what it shows then. */
    public static Displayable startWithoutConfig(String midletClass, String stateClassName) throws Exception {
        File config = new File("target/classes/config.properties");
        File hidden = new File("target/classes/config.properties.off");
        if (!config.renameTo(hidden)) {
            throw new AssertionError("no " + config);
        }
        try {
            return start(midletClass, stateClassName).screen();
        } finally {
            hidden.renameTo(config);
        }
    }

    /** Starts the MIDlet and waits until its state machine runs (or the start failed on screen). */
    public static Phone start(String midletClass, String stateClassName) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--quiet", "--rms", "memory", midletClass });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return new Phone(midlet, midlet.getClass().getClassLoader().loadClass(stateClassName));
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable screen() {
        return display().getCurrent();
    }

    /** The name under which the current state is registered, or null between states. */
    public String state() throws Exception {
        Object current = get(stateClass, "current");
        Hashtable states = (Hashtable) get(stateClass, "states");
        if (current == null || states == null) {
            return null;
        }
        for (Iterator i = ((Map) states).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() == current) {
                return (String) e.getKey();
            }
        }
        return current.getClass().getName();
    }

    public Object state(String name) throws Exception {
        return ((Hashtable) get(stateClass, "states")).get(name);
    }

    /** Waits for the state, then past the 600 ms in which the code drops keys after a change. */
    public void await(String name) throws Exception {
        await(name, 20000);
    }

    public void await(String name, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!name.equals(state())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + name + " but is " + state());
            }
            Thread.sleep(50);
        }
        Thread.sleep(700);
    }

    /**
     * Each key is pressed and released from the event thread, so both events queue next to each
     * other as a quick press on the phone would, and the call returns once both were handled.
     */
    public void press(int... keys) throws Exception {
        for (final int key : keys) {
            onEventThread(() -> {
                display().keyPressed(key);
                display().keyReleased(key);
            });
            onEventThread(() -> { });
            Thread.sleep(100);
        }
    }

    private void onEventThread(final Runnable task) throws InterruptedException {
        if (ended()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // a MIDlet that ended runs no more events (MicroEmulator's launcher takes its place)
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
            if (ended()) {
                return;
            }
            if (i == 200) {
                throw new AssertionError("the event thread is stuck");
            }
        }
    }

    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet || MIDletBridge.getMIDletAccess() == null || display() == null;
    }

    /** A static field of the state class (or its subclasses' shared statics). */
    public Object get(String field) throws Exception {
        return get(stateClass, field);
    }

    public static Object get(Object target, String field) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public Class type(String name) throws Exception {
        return stateClass.getClassLoader().loadClass(name);
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
