// Stand-in for a phone camera (MMAPI "capture://video" player and its VideoControl, in one object).
// The camera sees the image file named by the system property camera.image, or a generated
// gradient when it is unset. The preview is drawn over the Canvas after each of its paints: the
// emulator's DisplayAccess is wrapped so that its paint also draws the visible, started preview.
// getSnapshot returns the picture as PNG.
package de.belvalio.stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public final class CameraPlayer implements Player, VideoControl {

    /** The player whose preview the wrapped display draws. */
    private static volatile CameraPlayer shown;

    private final BufferedImage source;
    private int state = UNREALIZED;
    private Canvas canvas;
    private boolean visible;
    private int x, y, width, height;
    private Image preview;

    public CameraPlayer() throws IOException {
        String file = System.getProperty("camera.image");
        if (file != null) {
            BufferedImage read = ImageIO.read(new File(file));
            if (read == null) {
                throw new IOException("Not an image: " + file);
            }
            source = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            source.createGraphics().drawImage(read, 0, 0, null);
        } else {
            source = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            for (int j = 0; j < 480; j++) {
                for (int i = 0; i < 640; i++) {
                    source.setRGB(i, j, (i * 255 / 639) << 16 | (j * 255 / 479) << 8 | 0x80);
                }
            }
        }
        width = source.getWidth();
        height = source.getHeight();
    }

    // === Player ===

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
        repaint();
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        checkOpen();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
        visible = false;
        if (shown == this) {
            shown = null;
        }
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Live source");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    /**
     * The loop count is ignored here. In MMAPI it sets how many times the media plays.
     */
    public void setLoopCount(int count) {
    }

    /**
     * No listener is kept and no events are delivered, unlike MMAPI, whose players report state
     * changes to registered listeners.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Returns the control in any state and throws NullPointerException for a null type. MMAPI
     * throws IllegalStateException for an unrealized or closed player and IllegalArgumentException
     * for null.
     */
    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals(VideoControl.class.getName()) ? this : null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player closed");
        }
    }

    // === VideoControl ===

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO on a Canvas");
        }
        canvas = (Canvas) arg;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
        repaint();
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        preview = null;
        repaint();
    }

    public void setDisplayFullScreen(boolean full) throws MediaException {
        if (full) {
            setDisplayLocation(0, 0);
            setDisplaySize(canvas.getWidth(), canvas.getHeight());
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            shown = this;
            wrapDisplay();
        }
        repaint();
    }

    public int getSourceWidth() {
        return source.getWidth();
    }

    public int getSourceHeight() {
        return source.getHeight();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkOpen();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // imageType is ignored here and the bytes are always PNG, whereas MMAPI encodes the
            // snapshot in the requested format.
            ImageIO.write(source, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    // === preview ===

    /** Wraps the current MIDlet's DisplayAccess once, so that its paint also draws the preview. */
    private static void wrapDisplay() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        if (display != null && !(Proxy.isProxyClass(display.getClass())
                && Proxy.getInvocationHandler(display) instanceof Overlay)) {
            access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                    new Class[] {DisplayAccess.class}, new Overlay(display)));
        }
    }

    private void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    private void paintPreview(Graphics g) {
        Image image = preview;
        if (image == null) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = scaled.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(source, 0, 0, width, height, null);
            g2.dispose();
            image = Image.createRGBImage(scaled.getRGB(0, 0, width, height, null, 0, width), width, height, false);
            preview = image;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Wraps the emulator's DisplayAccess: after its paint, the shown preview is drawn on top. */
    private static final class Overlay implements InvocationHandler {

        private final DisplayAccess target;

        Overlay(DisplayAccess target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            CameraPlayer camera = shown;
            if (method.getName().equals("paint") && camera != null && camera.visible
                    && camera.state == STARTED && target.getCurrent() == camera.canvas) {
                camera.paintPreview((Graphics) args[0]);
            }
            return result;
        }
    }
}
