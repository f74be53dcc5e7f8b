/*
 * Runs the intro state. On entry it loads a frame animation and gives several frames their own
 * delays, builds a stadium renderer and two gradient bands split at 70 percent of the canvas
 * height, and starts crowd audio if it can. paint draws the tiled bands, then the stadium, then
 * the animation placed at the stadium's inner Y, then a prompt that shows during alternate 256 ms
 * intervals. Each run call advances the animation by the wall-clock time since the previous call,
 * kept in lastTime, and then runs the current task. Any key press switches to the "CAMERA" state,
 * and exit stops and closes the audio and drops the loaded resources.
 */
package de.brironor.state.concrete;

import de.belvalio.FrameAnimation;
import de.belvalio.ImageTools;
import de.fendevia.state.State;
import de.fendevia.util.KeyHandler;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class IntroScreen extends State implements Runnable, KeyHandler {
    public FrameAnimation animation = null;
    Image topBand = null;
    Image bottomBand = null;
    Player player = null;
    InputStream audioStream = null;
    StadiumRenderer stadium = null;
    /**
     * Milliseconds collected toward the next frame step; after a step advanceAnimation leaves it
     * below one frame length.
     */
    int elapsed;
    long lastTime;

    public final void enter() {
        animation = FrameAnimation.load("/intro_with_mms.ani");
        animation.setFrameDelay(16, 640);
        animation.setFrameDelay(39, 640);
        animation.setFrameDelay(41, 640);
        animation.setFrameDelay(44, 640);
        animation.setFrameDelay(47, 640);
        animation.setFrameDelay(52, 192);
        animation.setFrameDelay(54, 192);
        animation.setFrameDelay(58, 640);
        stadium = new StadiumRenderer(true, canvasWidth, canvasHeight);
        // The top band takes 70 percent of the canvas height by integer division and the bottom
        // band takes the rest, so the two heights always add up to canvasHeight; e.g. a height of
        // 320 gives 224 and 96.
        topBand = ImageTools.createGradient(6291711, 10551295, 16,
                (canvasHeight * 70) / 100);
        bottomBand = ImageTools.createGradient(8192, 45056, 16, canvasHeight - (canvasHeight * 70) / 100);
        // Audio failures are swallowed so the intro still runs without sound; player stays null
        // when creation fails, and exit checks for that.
        try {
            audioStream = this.midlet.getClass().getResourceAsStream("/crowd.mp3");
            player = Manager.createPlayer(audioStream, "audio/mpeg");
            player.start();
        } catch (Exception _ex) {
        }
        // Resetting the timer here makes the first run step count from entry rather than from an
        // earlier visit.
        elapsed = 0;
        lastTime = System.currentTimeMillis();
    }

    public final void exit() {
        try {
            if(player != null) {
                // Only a started player is stopped before closing.
                if(player.getState() == Player.STARTED)
                    player.stop();
                player.close();
                player = null;
            }
            // The stream is closed after its player, or on its own when there is no player.
            if(audioStream != null) {
                audioStream.close();
                audioStream = null;
            }
        } catch (Exception _ex) {
        }
        animation = null;
        stadium = null;
        topBand = null;
        bottomBand = null;
    }

    private void drawBackground(Graphics g) {
        // The bottom band starts directly below the top band.
        int yOffset = topBand.getHeight();
        // Tiles both bands across the width in steps of the band width.
        for(int xOffset = 0; xOffset < canvasWidth; xOffset += topBand.getWidth()) {
            g.drawImage(topBand, xOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomBand, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        drawBackground(g);
        // The stadium sits three quarters of the way down the bottom band; e.g. bands of 224 and
        // 96 give 224 + 48 + 24 = 296.
        int stadiumY = topBand.getHeight() + (bottomBand.getHeight() >> 1) + (bottomBand.getHeight() >> 2);
        // Screens 240 pixels tall or less move it down by half the default font height plus 2, and
        // screens of 160 or less move it another 40, so both shifts apply there.
        if(canvasHeight <= 240)
            stadiumY += (Font.getDefaultFont().getHeight() >>> 1) + 2;
        if(canvasHeight <= 160)
            stadiumY += 40;
        stadium.paint(g, stadiumY);
        // Draw the animation
        animation.draw(g, ((canvasWidth - 96) >>> 1) - 3, stadium.getDisplayInnerY(stadiumY));
        // Blinking prompt text with a drop shadow
        boolean blink = (System.currentTimeMillis() >> 8 & 1L) != 0L;
        if(blink) {
            // The prompt sits 4 pixels from the top on screens taller than 240 and 1 pixel from
            // the top otherwise.
            int y = canvasHeight > 240 ? 4 : 1;
            String pressKey = Strings.getString(5);
            g.setFont(Font.getDefaultFont());
            g.setColor(0);
            // The shadow is drawn first, one pixel down and right.
            g.drawString(pressKey, (canvasWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16776960);
            g.drawString(pressKey, canvasWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Adds the elapsed milliseconds and, once they exceed one frame length of 100 * delay / 64,
     * jumps ahead as many whole frames as fit, wraps at the frame count and keeps the remainder;
     * e.g. a delay of 64 gives 100 ms, so 250 ms from frame 5 of 60 lands on frame 7 with 50 ms
     * left over.
     */
    private void advanceAnimation(int time) {
        if(animation != null) {
            elapsed += time;
            int currentFrame = animation.getCurrentFrame();
            int frameLen = 100 * animation.getDelay() / 64;
            if(elapsed > frameLen) {
                currentFrame = (currentFrame += elapsed / frameLen) % animation.getFrameCount();
                elapsed %= frameLen;
            }
            animation.setFrame(currentFrame);
        }
    }

    public final void run() {
        // lastTime is read before it is reset, so each step covers exactly the gap since the
        // previous call.
        advanceAnimation((int)(System.currentTimeMillis() - lastTime));
        lastTime = System.currentTimeMillis();
        State.runCurrentTask();
    }

    /**
     * Any key leaves the intro; the key code is not looked at.
     */
    public final void keyPressed(int keycode) {
        State.switchTo("CAMERA");
    }

    public final void keyRepeated(int keycode) {
    }

    public final void keyReleased() {
    }
}
