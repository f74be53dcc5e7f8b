/*
 * Saves the offscreen image under a timestamped .jpg file name in a background thread, while a
 * status animation plays over a gradient backdrop and a stadium. enter starts the thread, which
 * waits 250 ms and then stores the result of ImageExporter.saveImage in saved. While the thread
 * runs, run loops the animation over frames 0 to 9 and paint shows no left tool bar item. Once the
 * thread ends, paint adds that item and picks frames 17 to 22 on success or 10 to 16 on failure,
 * and run then holds the animation on the last of them. The left action returns to "EDIT" only
 * after saving has ended.
 */
package de.brironor.state.concrete;

import de.belvalio.Backdrop;
import de.belvalio.FrameAnimation;
import de.belvalio.ImageExporter;
import de.belvalio.ItemListener;
import de.belvalio.ImageTools;
import de.fendevia.state.State;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveScreen extends State implements ItemListener, Runnable {
    Thread saveThread;
    Backdrop backdrop;
    StadiumRenderer stadium;
    FrameAnimation statusAnimation;
    /**
     * Frame range that run keeps the animation in; it switches from the loop range to a result
     * range when saving ends.
     */
    int minFrame;
    int maxFrame;
    private boolean saved;
    protected long lastTime;
    /**
     * Milliseconds collected toward the next frame step.
     */
    protected int frameAccumulator;
    /**
     * While true, passing maxFrame wraps to minFrame; once false, the animation stops on maxFrame.
     */
    boolean animating;

    public final void enter() {
        // Clearing the tool bar leaves no left item, which paint uses to tell that the end of the
        // save has not been handled yet.
        toolBar.clear();
        toolBar.setListener(this);
        backdrop = new Backdrop(ImageTools
                                   .createGradient(8388863, 4259839, 16,
                                                   State.contentHeight), 2, 0);
        stadium = new StadiumRenderer(false, State.canvasWidth,
                                        State.canvasHeight);
        statusAnimation = FrameAnimation.load("/status.ani");
        frameAccumulator = 0;
        animating = true;
        minFrame = 0;
        maxFrame = 9;
        // Save the offscreen image in the background after a short delay
        saveThread = new Thread() {
            // The enclosing screen is captured so the static helpers below can reach its private
            // state.
            private final SaveScreen screen;

            {
                screen = SaveScreen.this;
            }

            public final void run() {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException _ex) {
                }
                // The result is stored through setSaved; paint reads saved only after isAlive
                // reports that the thread has ended.
                setSaved(screen,
                          ImageExporter.saveImage(getFileName(screen),
                                                  getOffscreenImage()));
            }

        }
        ;
        // saved is reset before start so this line cannot overwrite the thread's result.
        saved = false;
        lastTime = System.currentTimeMillis();
        saveThread.start();
    }

    public final void paint(Graphics g) {
        // While the save runs, paint yields to give the save thread time.
        if(saveThread != null
           && saveThread.isAlive())
            Thread.yield();
        backdrop.paint(g, State.canvasWidth, State.contentHeight);
        if(stadium != null) {
            // The stadium baseline is the content height on screens 220 pixels tall or more and
            // the full canvas height below that, moved 30 pixels further down at 160 or less.
            int offset = State.canvasHeight >= 220 ? State.contentHeight : State.canvasHeight;
            if(State.canvasHeight <= 160)
                offset += 30;
            stadium.paint(g, offset);
            // Now render the animation spot
            int totalSpriteWidth = statusAnimation.getWidth() * 3;
            int screenx = (State.canvasWidth - totalSpriteWidth) / 2;
            int screeny = stadium.getDisplayInnerY(offset);
            statusAnimation.draw(g, screenx - 3, screeny);
        }
        // Runs only once after the thread ends, because setting the left item makes getLeftItem
        // non-null.
        if(saveThread != null
           && !saveThread.isAlive()
           && State.toolBar.getLeftItem() == null) {
            // Saving finished: show the left tool bar item and the result frames
            State.toolBar.setLeftItem(10);
            minFrame = saved ? 17 : 10;
            maxFrame = saved ? 22 : 16;
            animating = false;
        }
        State.drawToolBar(g);
    }

    public final void exit() {
        saveThread = null;
        stadium = null;
        statusAnimation = null;
        backdrop = null;
    }

    /**
     * Puts pad characters in front of s until it is padLen long, and returns longer strings
     * unchanged; e.g. ("7", '0', 2) gives "07".
     */
    private static String padLeft(String s, char pad, int padLen) {
        int missing = padLen - s.length();
        if(missing > 0) {
            char chars[] = new char[missing];
            for(int i = 0; i < missing; i++)
                chars[i] = pad;
            return new String(chars) + s;
        } else {
            return s;
        }
    }

    /**
     * Builds fanface_DD-MM-YYYY_HH-MM-SS.jpg from the current local time; Calendar.MONTH counts
     * from zero, hence the + 1.
     */
    private String buildFileName() {
        String d_string;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        d_string = padLeft(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), '0', 2);
        String m_string = padLeft(String.valueOf(cal.get(Calendar.MONTH) + 1), '0', 2);
        String y_string = padLeft(String.valueOf(cal.get(Calendar.YEAR)), '0', 4);
        String h_string = padLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), '0', 2);
        String min_string = padLeft(String.valueOf(cal.get(Calendar.MINUTE)), '0', 2);
        String sec_string = padLeft(String.valueOf(cal.get(Calendar.SECOND)), '0', 2);
        return (new StringBuffer()).append("fanface_").append(d_string).append("-")
            .append(m_string).append("-").append(y_string).append("_")
            .append(h_string).append("-").append(min_string).append("-")
            .append(sec_string).append(".jpg").toString();
    }

    public final void onItemAction(int itemId) {
        switch (itemId) {
        case -1:
            // The left action is ignored while saving still runs.
            if(saveThread != null
               && saveThread.isAlive())
                break;
            State.switchTo("EDIT");
            break;
        }
    }

    public final void run() {
        // Does nothing unless this screen is the current state.
        if(State.getCurrent() != this)
            return;
        int time = (int)(System.currentTimeMillis() - lastTime);
        frameAccumulator += time;
        int currentFrame = statusAnimation.getCurrentFrame();
        // Steps 100 * delay / 64 ms per frame and clamps the result only when a step happens:
        // below the range it jumps to minFrame, and past maxFrame it wraps to minFrame while
        // animating or stays on maxFrame once done; e.g. range 17 to 22 reached from frame 9 jumps
        // to 17.
        int frameLen = 100 * statusAnimation.getDelay() / 64;
        if(frameAccumulator > frameLen) {
            currentFrame += frameAccumulator / frameLen;
            frameAccumulator %= frameLen;
            if(currentFrame < minFrame)
                currentFrame = minFrame;
            if(currentFrame > maxFrame)
                currentFrame = animating ? minFrame : maxFrame;
        }
        statusAnimation.setFrame(currentFrame);
        lastTime = System.currentTimeMillis();
        State.runCurrentTask();
        // While saving, each tick sleeps 150 ms, which slows the loop and leaves time for the save
        // thread.
        if(saveThread != null
           && saveThread.isAlive())
            try {
                Thread.sleep(150L);
            } catch (InterruptedException interruptedexception) { }
    }

    /**
     * These static accessors let the anonymous save thread set saved, build the file name and read
     * State.offscreenImage.
     */
    static boolean setSaved(SaveScreen screen, boolean saved) {
        return screen.saved = saved;
    }

    static String getFileName(SaveScreen screen) {
        return screen.buildFileName();
    }

    static Image getOffscreenImage() {
        return State.offscreenImage;
    }
}
