package de.brironor.state.concrete;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

/**
 * State for viewing and controlling the camera.
 */
public final class CameraState extends State
		implements KeyHandler, ItemListener {
	/**
	 * The capture-player - controlling the camera.
	 */
	Player player = null;

	/**
	 * The video-control - used for displaying the camera input.
	 */
	VideoControl videoControl = null;

	/**
	 * Specifies whether the camera state was launched from the edit- or
	 * main-state.
	 */
	boolean fromEdit = true;

	/**
	 * If set, entering the state does not reset fireBlocked and frameCount.
	 */
	boolean retained = false;

	/**
	 * While set, the fire key does not take a picture.
	 */
	boolean fireBlocked = false;

	/**
	 * Frame counter, reset when entering the state.
	 */
	int frameCount;

	/**
	 * Specifies whether the camera is in idle-mode (true) or if it is currently
	 * displaying the camera view (false).
	 */
	private boolean idle = true;

	/**
	 * Set while a snapshot is taken. layoutVideo does nothing while it is set, and enter clears it
	 * again.
	 */
	private boolean captured = false;

	/**
	 * Specifies from which context this editor was opened.
	 */
	public final void setFromEdit(boolean fromEdit) {
		this.fromEdit = fromEdit;
	}

	public final void enter() {
		captured = false;
		// Runs before the camera starts, so fireBlocked and frameCount are cleared unless retained is
		// set.
		resetCaptureState();
		toolBar.clear();
		toolBar.setListener(this);
		toolBar.setLeftItem(1);
		// The right item depends on the context this state was opened from.
		toolBar.setRightItem(fromEdit ? 8 : 2);
		startCamera();
	}

	public final void exit() {
		stopCamera(false);
	}

	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, contentHeight);
		drawToolBar(g);
	}

	public final void keyPressed(int key) {
		if (key == Handset.fireKey && !fireBlocked) {
			onItemAction(-1);
		} else
			toolBar.keyPressed(key);
	}

	public final void keyRepeated(int key) {
	}

	public final void keyReleased() {
	}

	public final void onItemAction(int action) {
		switch (action) {
			case -1:
				// Try to take a picture.
				if (idle)
					return;
				// Setting idle first makes a second fire press return early. Setting captured
				// stops layoutVideo from moving the video while the frame is frozen.
				idle = true;
				captured = true;
				// Now try to freeze the current frame. If this succeeds,
				// switch to the cut state, otherwise resume the preview.
				State.background = null;
				State.offscreenImage = null;
				elements.removeAllElements();
				// Background, offscreen image and elements are already cleared at this point, and
				// they are not restored if the snapshot fails.
				if (takeSnapshot())
					switchTo("CUT");
				else {
					// Restoring both flags lets the fire key and layoutVideo work again on the
					// running preview.
					idle = false;
					captured = false;
				}
				break;
			case -2:
				// Go back to the state this one was opened from.
				if (fromEdit)
					setState(null);
				else
					switchTo("EDIT");
				break;
		}
	}

	// === camera control ===

	/**
	 * Resets the fire block and the frame counter unless they are retained.
	 */
	private void resetCaptureState() {
		if (retained)
			return;
		fireBlocked = false;
		frameCount = 0;
	}

	/**
	 * Opens the default camera via an effectful capture-player.
	 */
	private void startCamera() {
		// If any step throws, idle stays true, so the fire key is ignored until the camera starts.
		try {
			// Create and realize the player only once.
			if (player == null) {
				player = Manager.createPlayer("capture://video");
				player.realize();
			}

			// The control is fetched once per player. stopCamera(true) nulls both, so a new player
			// gets a new control.
			if (videoControl == null) {
				videoControl = (VideoControl)
						player.getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						canvas);
			}

			// Layout the video-control on the screen.
			layoutVideo(false);
			videoControl.setVisible(true);

			// Start receiving the images from the camera.
			player.start();

			// At last, leave the "idle" state.
			idle = false;
		}
		// If an exception occured in this process, the manager is still in
		// "idle" mode.
		catch (IOException e) {}
		catch (MediaException e) {}
		// A denied camera permission, or a player left unrealized by a failed realize.
		catch (SecurityException e) {}
		catch (IllegalStateException e) {}
	}

	/**
	 * Stops the current camera; if release is set, the player is also released.
	 */
	public final void stopCamera(boolean release) {
		// Set the state of the manager to "idle".
		idle = true;

		// If there is a VideoControl...
		if (videoControl != null && player != null) {
			try {
				videoControl.setVisible(false);
				// Repainting right away redraws the canvas over the hidden video area before the
				// player is stopped.
				canvas.repaint();
				canvas.serviceRepaints();
				if (release) {
					if (player.getState() == Player.STARTED) {
						player.stop();
						// Each loop yields until the player has left the state, so the following
						// state checks see the new state.
						while (player.getState() == Player.STARTED)
							Thread.
									yield();
					}
					if (player.getState() == Player.PREFETCHED) {
						player.deallocate();
						while (player.getState() == Player.PREFETCHED)
							Thread.
									yield();
					}
					// Close happens only from REALIZED or UNREALIZED. The references are dropped
					// in every case.
					if (player.getState() == Player.REALIZED
							|| player.getState() == Player.UNREALIZED)
						player.close();
					videoControl = null;
					player = null;
				} else {
					if (player.getState() == Player.STARTED) {
						player.stop();
						while (player.getState() == Player.STARTED)
							Thread.
									yield();
					}
				}
			}
			// Ignore any occuring exceptions.
			catch (MediaException e) {
			}
		}
	}

	/**
	 * Called when capturing a snapshot to a static image. Stops receiving
	 * images from the camera and stores the current frame, scaled to the
	 * content area, as background image.
	 *
	 * @return Whether the snapshot could be taken.
	 */
	private boolean takeSnapshot() {
		if (videoControl != null)
			try {
				final int w = canvasWidth,
						h = contentHeight;
				try {
					// Stop receiving images.
					player.stop();

					// Now retrieve the snapshot of the current frame.
					byte[] snapshot;
					if ((snapshot = videoControl.getSnapshot(null)) != null)
						State.background = Image.
								createImage(snapshot, 0, snapshot.length);
					// A null snapshot still returns true, and background is then null.
					if (snapshot != null) {
						// Asks for the cleared images to be collected before scaling allocates
						// another one.
						System.gc();
						// 20.12 fixed point, where 4096 is 1.0. With content 176x180 and a 640x480
						// frame: widthScale=1126, heightScale=1536, scale=1126, giving 175x131.
						int widthScale = (w << 12) / State.background.getWidth();
						int heightScale = (h << 12) / State.background.getHeight();
						int scale = Math.min(widthScale, heightScale);
						int nw = (State.background.getWidth() * scale) >> 12;
						int nh = (State.background.getHeight() * scale) >> 12;
						State.background =
								ImageTools.scaleImage(State.background, nw, nh,
								true);
					}
					return true;
				}
				// On failure, try restarting the camera and then return false
				// (failed picture-take)
				catch (SecurityException e) {
					State.background = null;
					// Restart the preview.
					player.start();
				}
				catch (MediaException e) {
					// Restart the preview.
					player.start();
				}
				// Reached only after a SecurityException or MediaException, once the preview has
				// been restarted.
				return false;
			}
			// Ignore any occuring exceptions.
			catch (MediaException e) {
				return false;
			}
		return false;
	}

	/**
	 * Layouts the video-control's video on the screen.
	 */
	public final void layoutVideo(boolean forceDeviceRestart) {
		// Only while the camera is set up and no snapshot was captured.
		if (videoControl != null && player != null && !captured) {
			if (forceDeviceRestart) {
				// Releases the player completely and reopens it. startCamera calls
				// layoutVideo(false), so this does not recurse again.
				stopCamera(true);
				startCamera();
			}

			try {
				// Display this control in non-fullscreen mode.
				videoControl.setDisplayFullScreen(false);

				// Get the full size of the canvas:
				final int w = canvas.getWidth();
				// The video area excludes the toolbar.
				final int fullHeight = canvas.getHeight();
				final int h = fullHeight - toolBar.getBarHeight();

				// First, determine the source size of the video control's image.
				int sw = videoControl.getSourceWidth();
				int sh = videoControl.getSourceHeight();

				// If the source-size is invalid, assume a 3:4 aspect.
				if (sw <= 0 || sh <= 0) {
					sw = 3;
					sh = 4;
				}
				// Example with the 3:4 fallback on a 176x180 area: sourceAspect=3072 and aspect=4004,
				// so height limits the scale, giving 135x180 at dx=20, dy=0.
				final int sourceAspect = (sw << 12) / sh;
				final int aspect = (w << 12) / h;

				// Now calculate the scale factor: the complete screen can be
				// utilized when the aspects of the source image and screen are
				// equal.
				final int scale =
						sourceAspect < aspect ? (h << 12) / sh : (w << 12) / sw;

				// Scale the source dimension proportionally.
				sw = (sw * scale) >> 12;
				sh = (sh * scale) >> 12;

				// Now calculate the top-left position of the video control for
				// centering.
				int dx = (w - sw) / 2;
				int dy = (h - sh) / 2;

				// Display the video using the calculated values.
				videoControl.setDisplaySize(sw, sh);
				videoControl.setDisplayLocation(dx, dy);
			}
			// An exception occured: the device probably does not support display
			// sizings, use another mechanism.
			catch (Exception e) {
				try {
					// Display this control in fullscreen-mode.
					videoControl.setDisplayFullScreen(true);
				}
				catch (Exception m) {
					// Fall back to the error state.
					setState(errorState);
				}
			}
		}
	}
}
