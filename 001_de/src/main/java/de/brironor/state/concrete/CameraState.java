/*
 * Runs a live camera preview in the area above the toolbar and, on the fire key or action -1,
 * grabs a snapshot into the shared background, then moves to the CUT state. enter resets the
 * capture flags, sets up the toolbar and starts the preview. exit stops the preview and releases
 * the player, so each visit builds a fresh player and video control. Both are created lazily and
 * kept as a pair: stopPreview clears them only when asked to release. Action -2 calls
 * setState(null) or goes to EDIT, depending on exitOnCancel.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.ImageUtils;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * State that shows the camera preview and captures a photo as the background.
 */
public final class CameraState extends AppState implements KeyListener, ActionListener {

    /**
     * Player for the capture locator, created and realized on the first startPreview and set back
     * to null when stopPreview releases it.
     */
    Player player = null;

    /**
     * Video control of player, bound to the canvas in direct-video mode; it is created and cleared
     * together with player.
     */
    VideoControl videoControl = null;

    /**
     * Defaults to true. The menu clears it before opening the camera, which changes the right
     * toolbar icon and where cancel leads.
     */
    boolean exitOnCancel = true;

    /**
     * While true, resetCapture returns early and leaves the snapshot flag and countdown as they
     * are.
     */
    boolean capturing = false;

    /**
     * Once set, the fire key no longer captures and is handed to the toolbar instead.
     */
    boolean snapshotTaken = false;

    /**
     * Zeroed by resetCapture and passed to startPreview on each enter.
     */
    int countdown;

    public final void setExitOnCancel(boolean exitOnCancel) {
        this.exitOnCancel = exitOnCancel;
    }

    public final void enter() {

        // Runs before the toolbar and preview are set up, so the fire key can capture again on
        // each entry unless a capture is in progress.
        resetCapture();

        toolBar.reset();
        toolBar.setListener(this);
        toolBar.setLeftSlot(1);
        // The right slot follows exitOnCancel, matching the branch onAction takes for action -2.
        if (exitOnCancel) {
            toolBar.setRightSlot(8);
        } else {
            toolBar.setRightSlot(2);
        }

        startPreview(countdown);
    }

    public final void exit() {
        // Passing true stops and fully releases the player, so the next enter creates a new one.
        stopPreview(true);
    }

    public final void paint(Graphics g) {

        // The canvas only blacks out the area above barY and draws the bar.
        g.setColor(0);
        g.fillRect(0, 0, width, barY);

        drawBar(g);
    }

    public final void keyPressed(int keyCode) {
        // Fire captures while no snapshot has been taken; every other key, and fire after a
        // snapshot, goes to the toolbar.
        if ((keyCode == Handset.keyFire) && !snapshotTaken) {
            onAction(-1);
        } else {
            toolBar.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void onAction(int action) {

        switch (action) {
            case -2:

                if (exitOnCancel) {
                    setState(null);
                } else {
                    setNamedState("EDIT");
                }
                break;

            case -1:

                // The old background, buffer and placed items are dropped and gc is requested
                // before the snapshot is decoded.
                background = null;
                buffer = null;
                items.removeAllElements();

                System.gc();

                // CUT is entered only when takeSnapshot returns true; otherwise the state stays on
                // the preview.
                if (takeSnapshot()) {
                    setNamedState("CUT");
                }
                break;
        }
    }

    public final void resetCapture() {
        if (capturing) {
            return;
        }

        snapshotTaken = false;
        countdown = 0;
    }

    public final void startPreview(int countdown) {

        try {
            int canvasWidth = width;
            int canvasHeight = barY;

            // Created and realized once; later calls reuse it until stopPreview releases it.
            if (player == null) {
                player = Manager.createPlayer("capture://video");
                player.realize();
            }

            if (videoControl == null) {
                videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            }

            try {
                // canvasHeight equals barY, so the vertical offset works out to 0 and the preview
                // covers width by barY from the top-left corner.
                videoControl.setDisplayLocation(0, ((barY - canvasHeight) >>> 1));
                videoControl.setDisplaySize(canvasWidth, canvasHeight);
            } catch (Exception e) {
                // If the device rejects an explicit location or size, the preview falls back to
                // full-screen video.
                videoControl.setDisplayFullScreen(true);
            }

            videoControl.setVisible(true);
            // An IOException or MediaException anywhere above is caught and ends the method
            // without starting the preview.
            player.start();

        } catch (IOException ioe) {
        } catch (MediaException mediaException) {
        }
    }

    public final void stopPreview(boolean release) {

        // Does nothing unless both the player and its control exist.
        if ((null != videoControl) && (null != player)) {
            try {
                videoControl.setVisible(false);

                // After stop, the yield loop waits until the player has left STARTED before any
                // deallocation.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    while (player.getState() == Player.STARTED) {
                        Thread.yield();
                    }
                }

                // With release, the player is stepped down from PREFETCHED to REALIZED and then
                // closed, and both references are cleared so startPreview builds new ones. Without
                // release, the stopped player is kept for reuse.
                if (release) {
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                        while (player.getState() == Player.PREFETCHED) {
                            Thread.yield();
                        }
                    }

                    if ((player.getState() == Player.REALIZED) || (player.getState() == Player.UNREALIZED)) {
                        player.close();
                    }

                    videoControl = null;
                    player = null;
                }

            } catch (MediaException mediaException) {
            }
        }
    }

    private final boolean takeSnapshot() {
        if (null != videoControl) {
            try {
                try {
                    byte[] buf;
                    // getSnapshot(null) requests the default encoding; the returned bytes are
                    // decoded into an Image.
                    if ((buf = videoControl.getSnapshot(null)) != null) {
                        background = Image.createImage(buf, 0, buf.length);
                        System.gc();
                        // scale to fit the canvas
                        background = ImageUtils.scale(background, width, barY, true);

                    }

                } catch (SecurityException e) {
                    // A SecurityException, such as a refused camera permission, clears background
                    // and reports failure.
                    background = null;
                    return false;
                }

                return true;

            } catch (MediaException e) {
            }
        }
        return false;
    }
}
