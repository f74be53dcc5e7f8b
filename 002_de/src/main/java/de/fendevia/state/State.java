/*
 * Abstract base class for full-screen states that share one MIDP canvas, plus a static registry
 * and state machine that drives them. init must run first: it stores the MIDlet, display and
 * canvas, registers every state under a string id and switches to "SPLASH". setState exits the old
 * state, enters the new one and shows an hourglass in between. While a state is current, paint
 * calls and key events go to it, and a state that is also Runnable has its run() queued on the
 * event thread through Display.callSerially, with a lock counter limiting how many runs are
 * scheduled. The static image, element and size fields are shared by the painting helpers that
 * subclasses call.
 */
package de.fendevia.state;

import de.belvalio.ArrowIcons;
import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.belvalio.ItemStrip;
import de.belvalio.PatternImage;
import de.fendevia.util.KeyHandler;
import de.brironor.state.concrete.SendState;
import de.brironor.state.concrete.CameraState;
import de.brironor.state.concrete.ErrorState;
import de.brironor.state.concrete.FlagSelectState;
import de.brironor.state.concrete.IntroScreen;
import de.brironor.state.concrete.ItemListScreen;
import de.brironor.state.concrete.SaveScreen;
import de.brironor.state.concrete.MediaMenuState;
import de.brironor.state.concrete.MoveResizeScreen;
import de.brironor.state.concrete.PhotoCropState;
import de.brironor.state.concrete.ShareMenuState;
import de.brironor.state.concrete.SplashScreen;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class State {

	public static final int[] opacities = { 0, 256, 256, 224 };

	public static final int[] addColors = { 0x00000000, 0x00000000,
			0x00020202, 0x00202020 };

	public static final int[] tintColors = { 0x00000000, 0x00FFFFFF,
			0x00FFFFFF, 0x00FFFFFF };

	public static final int[] highlightColors = { 0x00000000, 0x006090A0,
			0x00506070, 0x00506070 };

	/**
	 * Every offset, clip and buffer helper below reads its size, so it must be set before any of
	 * them is called.
	 */
	protected static Image background = null;

	protected static Image offscreenImage = null;

	/**
	 * Holds PatternImage objects, drawn in index order, so later elements cover earlier ones.
	 */
	protected static Vector elements;

	protected static int canvasWidth;

	protected static int canvasHeight;

	/**
	 * Canvas height minus the toolbar height, refreshed on every paint; a 320 pixel canvas with a
	 * 20 pixel bar gives 300.
	 */
	protected static int contentHeight;

	public static Display display = null;

	protected static Canvas canvas = null;

	protected static ItemStrip toolBar;

	protected static MIDlet midlet = null;

	private static Hashtable states = null;

	/**
	 * Null while setState is between exiting one state and entering the next.
	 */
	private static State current = null;

	private static boolean tasksPaused = false;

	/**
	 * A value above zero stops runCurrentTask from queuing another run; each queued run lowers it
	 * again when it starts.
	 */
	private static int lockCount = 0;

	private static int idCounter = 0;

	protected static State errorState = null;

	private static Image hourGlass = null;

	/**
	 * True while a switch is in progress; paintCurrent draws the hourglass only then.
	 */
	private static boolean switching = false;

	protected static boolean multipartSupported;

	protected static boolean httpSupported;

	protected static boolean fileSupported;

	protected static String title = null;

	protected static String message = null;

	/**
	 * Set just before a state's enter(); key input is ignored for 600 ms after it.
	 */
	private static long lastChangeTime = 0;

	public abstract void enter();

	public abstract void exit();

	public abstract void paint(Graphics g);

	public static State getState(Object stateId) {
		// Returns null for an id that was never registered, for example "SEND" when neither
		// messaging nor HTTP exists; throws NullPointerException if init has not run yet.
		return (State) states.get(stateId);
	}

	public static void paintCurrent(Graphics g) {

		if (current == null || canvas == null) {
			if (canvas != null) {
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
		} else {

			// Sizes are read again on each paint, so the helpers always use the current canvas
			// dimensions.
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
			contentHeight = canvasHeight - toolBar.getBarHeight();

			current.paint(g);

			// Hourglass sits in the top-right corner, inset 2 pixels.
			if (switching && hourGlass != null) {
				g.drawImage(hourGlass, canvasWidth - 2, 2, Graphics.TOP
						| Graphics.RIGHT);
			}
		}
	}

	public static void handleKeyPressed(int keyCode) {
		KeyHandler controller = getKeyHandler();

		if (controller != null) {
			controller.keyPressed(keyCode);
			// Repaints after every handled key so the state's changes show at once.
			repaintCanvas();
		}
	}

	public static void handleKeyRepeated(int keyCode) {
		KeyHandler controller = getKeyHandler();

		if (controller != null) {
			controller.keyRepeated(keyCode);
			repaintCanvas();
		}
	}

	public static void handleKeyReleased(int keyCode) {
		KeyHandler controller = getKeyHandler();

		if (controller != null) {
			controller.keyReleased();
			repaintCanvas();
		}
	}

	private static KeyHandler getKeyHandler() {

		// Ignore user input shortly after a state change
		if (isInputIdle()) {
			// A state that handles keys itself takes precedence; an ItemListener state gets its
			// keys through the toolbar instead.
			if (current instanceof KeyHandler) {
				return (KeyHandler) current;
			} else if (current instanceof ItemListener) {
				return toolBar;
			}
		}
		return null;
	}

	private static boolean isInputIdle() {
		// Example: a change at 1000 ms and a key at 1500 ms gives 500, which is not above 600, so
		// the key is dropped.
		return (System.currentTimeMillis() - lastChangeTime > 600);
	}

	protected static void repaintCanvas() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/**
	 * Synchronized because the counter is also changed from the runnable that the event thread
	 * runs.
	 */
	protected static synchronized void lock() {
		++lockCount;
	}

	protected static synchronized void unlock() {
		--lockCount;
	}

	protected static synchronized int getLockCount() {
		return lockCount;
	}

	protected static void runCurrentTask() {
		if (current != null && current instanceof Runnable) {
			// Do not start a task while tasks are paused, no UI should be locked
			// in that case
			if (!tasksPaused && getLockCount() <= 0) {
				// Locks before queuing, so further calls do nothing until this run starts.
				lock();
				final State target = current;

				// Schedule the task to run serially on the event thread;
				// it only runs if its state is still the current one.
				display.callSerially(new Runnable() {
					public void run() {
						// Unlocks before running, so the task may queue its own next run. The
						// check skips the run if the state changed after it was queued.
						unlock();
						if (peekCurrent() == target) {
							try {
								((Runnable) target).run();
								// The counter advances once for each run that completes without an
								// exception.
								nextId();
							} catch (Exception ignore) {
								// Any exception from the task replaces the current state with the
								// error state.
								setState(errorState);
							}
						}
					}
				});
				if (canvas != null) {
					canvas.repaint();
				}

			}
		}
	}

	private static void resumeTasks() {
		// Starting from 0, unlock gives -1, a queued run raises it to 0, the trailing lock to 1,
		// and the queued run's own unlock brings it back to 0.
		tasksPaused = false;
		unlock();
		runCurrentTask();
		lock();
	}

	private static void pauseTasks() {
		// Stop scheduling further tasks
		tasksPaused = true;

		if (canvas != null) {
			// Flushes pending paints and yields so the event thread can handle work that is
			// already queued before the old state exits.
			canvas.serviceRepaints();
		}
		Thread.yield();
	}

	public static void init(MIDlet midlet, Display display, Canvas canvas) {

		hourGlass = ImageTools.loadImage("/hour_glass.png");
		State.midlet = midlet;
		State.display = display;
		State.canvas = canvas;

		states = new Hashtable();

		errorState = new ErrorState();
		// Registered before the try block, so the error fallback exists even if building another
		// state fails.
		states.put("ERROR", errorState);

		toolBar = new ItemStrip(ImageTools.loadImage("/bar.png"), ImageTools
				.loadImage("/bar_button_normal.png"), ImageTools
				.loadImage("/bar_button_focused.png"), ImageTools
				.loadImage("/button_symbols.png"), 20);

		try {
			elements = new Vector();

			states.put("SPLASH", new SplashScreen());
			states.put("INFO", new IntroScreen());
			states.put("CAMERA", new CameraState());
			states.put("CUT", new PhotoCropState());
			states.put("EDIT", new MediaMenuState());
			states.put("ELEMENT", new FlagSelectState());
			states.put("PICK", new ItemListScreen(0));
			states.put("TRASH", new ItemListScreen(1));
			states.put("MOVE_RESIZE", new MoveResizeScreen());

			try {
				// Probes for optional APIs; each flag stays false when its class is absent.
				Class.forName("javax.wireless.messaging.MultipartMessage");
				multipartSupported = true;
			} catch (ClassNotFoundException ignore) {
			}

			try {
				Class.forName("javax.microedition.io.HttpConnection");
				httpSupported = true;
			} catch (ClassNotFoundException ignore) {
			}

			// Sending states are registered only when one of the two transports exists, so
			// switching to them otherwise ends in the error state.
			if (multipartSupported || httpSupported) {
				states.put("SEND", new SendState());
				states.put("RECIPIENT", new ShareMenuState());
			}

			try {
				Class.forName("javax.microedition.io.file.FileConnection");
				// The save screen exists only on devices with the file connection API.
				states.put("SAVE", new SaveScreen());
			} catch (ClassNotFoundException ignore) {
			}

			switchTo("SPLASH");
		} catch (Exception ignore) {
			setState(errorState);
		}
	}

	public static void release() {

		((CameraState) getState("CAMERA")).stopCamera(true);

		if (elements != null) {
			elements.removeAllElements();
		}
		elements = null;
		background = null;
		offscreenImage = null;
		message = null;
		title = null;
		toolBar = null;
		hourGlass = null;
		if (states != null) {
			states.clear();
		}
		states = null;
		display = null;
		canvas = null;
		errorState = null;
	}

	public final static State getCurrent() {
		return current;
	}

	public final static void setState(State state) {

		if (current != null && current instanceof Runnable) {
			// No new task is scheduled while the old state exits.
			pauseTasks();
		}

		// The hourglass is painted and flushed before exit() and enter(), which may take a long
		// time.
		switching = true;
		repaintCanvas();

		if (canvas != null) {
			canvas.serviceRepaints();
		}

		State oldState = current;
		// While current is null, paintCurrent draws black and getKeyHandler returns null, so input
		// is dropped.
		current = null;

		if (oldState != null) {
			oldState.exit();
		}

		// A null state means shutdown: everything is released and the MIDlet is destroyed.
		if (state == null) {
			if (canvas != null) {
				canvas.serviceRepaints();
			}
			release();
			midlet.notifyDestroyed();
		} else {
			try {
				// Stamped before enter(), so the 600 ms input pause also covers the time enter()
				// takes.
				lastChangeTime = System.currentTimeMillis();
				state.enter();
				current = state;

				// Collect Memory
				System.gc();

			} catch (RuntimeException e) {
				// The error state becomes current without its enter() being called.
				current = errorState;
			}

			switching = false;
			repaintCanvas();

			if (canvas != null) {
				canvas.serviceRepaints();
			}

			// Clears tasksPaused and starts the new state's task; that state becomes the target of
			// the queued run.
			if (current instanceof Runnable) {
				resumeTasks();
			}
		}
	}

	public final static void switchTo(Object stateId) {
		State next = getState(stateId);
		// Unknown ids fall back to the error state instead of shutting down, which null would do.
		setState(next == null ? errorState : next);
	}

	protected static void drawToolBar(Graphics g) {
		// Drawn below the content area across the full canvas width.
		toolBar.paint(g, 0, contentHeight, canvasWidth);
	}

	protected static int getOffsetX() {
		// Centers the background; a 240 pixel canvas and a 200 pixel image give 20.
		return (canvasWidth - background.getWidth()) / 2;
	}

	protected static int getOffsetY() {
		return (contentHeight - background.getHeight()) / 2;
	}

	protected static void clipToImage(Graphics g) {
		int w = background.getWidth();
		int h = background.getHeight();
		// Subtracts the current translation so the origin ends up at the image's absolute
		// position, whatever translation was active before.
		g.translate(getOffsetX() - g.getTranslateX(), getOffsetY()
				- g.getTranslateY());
		g.setClip(0, 0, w, h);
	}

	/**
	 * Draws relative to the origin, so callers translate first, for example with clipToImage. Mode
	 * 0 draws only images; mode 1 adds borders and number labels to all elements; mode 4 borders
	 * only the focused one; modes 2 and 3 border the focused one and place arrows outside or
	 * inside its edges.
	 */
	protected static void paintElements(Graphics g, PatternImage focus,
			int mode, int focusColor, int nonFocusColor) {

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < elements.size(); ++i) {

			PatternImage element = (PatternImage) elements.elementAt(i);
			Image image = element.getImage();

			if (image != null) {
				g.drawImage(image, element.getOffsetX(),
						element.getOffsetY(), Graphics.TOP | Graphics.LEFT);
			}
		}
		// Second pass, so borders and labels lie above every element image.
		for (int i = 0; i < elements.size(); ++i) {
			PatternImage img = (PatternImage) elements.elementAt(i);

			if (mode == 1 || mode == 4) {

				if (mode != 4 || img == focus) {
					paintBorder(g, focus, img, focusColor, nonFocusColor);
				}

				if (mode == 1) {

					// Labels start at '1'; a tenth element (i = 9) gets ':'.
					char digit = (char) ('1' + i);
					int centerX = img.getOffsetX() + (img.getImageWidth() >> 1);
					int centerY = img.getOffsetY()
							+ (img.getImageHeight() >> 1)
							- (g.getFont().getHeight() >> 1);

					// Four black copies shifted by one pixel form an outline behind the coloured
					// digit.
					g.setColor(0);
					g.drawChar(digit, centerX, centerY - 1, Graphics.TOP
							| Graphics.HCENTER);
					g.drawChar(digit, centerX, centerY + 1, Graphics.TOP
							| Graphics.HCENTER);
					g.drawChar(digit, centerX - 1, centerY, Graphics.TOP
							| Graphics.HCENTER);
					g.drawChar(digit, centerX + 1, centerY, Graphics.TOP
							| Graphics.HCENTER);

					g.setColor(img == focus ? focusColor : nonFocusColor);
					g.drawChar(digit, centerX, centerY, Graphics.TOP
							| Graphics.HCENTER);

					if (elements.size() > 1 && img == focus) {
						// Arrow hint next to the focused element's number

						if (focusColor == nonFocusColor) {
							g.drawImage(ArrowIcons.getUpArrow(), centerX,
									centerY - 4, Graphics.BOTTOM
											| Graphics.HCENTER);
						} else {
							g.drawImage(ArrowIcons.getDownArrow(),
									centerX, centerY + g.getFont().getHeight()
											+ 4, Graphics.TOP
											| Graphics.HCENTER);
						}
					}
				}
			} else if (mode == 2 || mode == 3) {

				if (img == focus) {
					paintBorder(g, focus, img, focusColor, nonFocusColor);

					if (mode == 2) {

						// Mode 2 places each arrow 4 pixels outside the matching edge.
						g.drawImage(ArrowIcons.getLeftArrow(), img
								.getOffsetX()
								- 4, img
								.getOffsetY()
								+ (img.getImageHeight() >> 1), Graphics.RIGHT
								| Graphics.VCENTER);

						g.drawImage(ArrowIcons.getRightArrow(), img
								.getOffsetX()
								+ img.getImageWidth()
								+ 4,
								img.getOffsetY() + (img.getImageHeight() >> 1),
								Graphics.LEFT | Graphics.VCENTER);

						g.drawImage(ArrowIcons.getUpArrow(), img.getOffsetX()
								+ (img.getImageWidth() >> 1), img.getOffsetY()
								- 4,
								Graphics.BOTTOM | Graphics.HCENTER);

						g
								.drawImage(ArrowIcons.getDownArrow(), img
										.getOffsetX()
										+ (img.getImageWidth() >> 1), img
										.getOffsetY()
										+ 4
										+ img.getImageHeight(),
										Graphics.TOP | Graphics.HCENTER);

					} else if (mode == 3) {

						// Mode 3 places the arrows inside the edges: the left one starts 8 pixels
						// in, the others sit 4 pixels in.
						g.drawImage(ArrowIcons.getLeftArrow(), img
								.getOffsetX()
								+ 4 + 4,
								img.getOffsetY() + (img.getImageHeight() >> 1),
								Graphics.LEFT | Graphics.VCENTER);

						g.drawImage(ArrowIcons.getRightArrow(), img
								.getOffsetX()
								+ img.getImageWidth()
								- 4, img
								.getOffsetY()
								+ (img.getImageHeight() >> 1), Graphics.RIGHT
								| Graphics.VCENTER);

						g.drawImage(ArrowIcons.getUpArrow(), img.getOffsetX()
								+ (img.getImageWidth() >> 1), img.getOffsetY()
								+ 4,
								Graphics.TOP | Graphics.HCENTER);

						g.drawImage(ArrowIcons.getDownArrow(), img
								.getOffsetX()
								+ (img.getImageWidth() >> 1), img.getOffsetY()
								- 4
								+ img.getImageHeight(), Graphics.BOTTOM
								| Graphics.HCENTER);
					}
				}

			}
		}
	}

	private static void paintBorder(Graphics g, PatternImage focus,
			PatternImage img, int focusColor, int nonFocusColor) {
		g.setColor(img == focus ? focusColor : nonFocusColor);
		// The style is reset to solid afterwards so later drawing is not dotted.
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawRect(img.getOffsetX(), img.getOffsetY(), img.getImageWidth(), img
				.getImageHeight());
		g.setStrokeStyle(Graphics.SOLID);
	}

	protected static void createBuffer() {
		// Uses mode 0, so the focus and colour arguments have no effect; the buffer holds the
		// background and element images only.
		offscreenImage = Image.createImage(background.getWidth(), background
				.getHeight());
		Graphics g = offscreenImage.getGraphics();
		paintElements(g, null, 0, 0xFFFF00, 0xFF0000);
	}

	protected static void resetClip(Graphics g) {
		// Undoes any translation, the reverse of clipToImage.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Opens the given URL through the platform and waits until the canvas is
	 * shown again.
	 * 
	 * @param url
	 *            the URL to open
	 * @throws Exception
	 *             if the MIDlet would have to exit to open the URL
	 */
	public static void openBrowser(String url) throws Exception {
		// platformRequest returns true when the MIDlet would have to exit; the null request
		// cancels it before throwing.
		if (midlet.platformRequest(url)) {
			midlet.platformRequest(null);
			throw new Exception(
					"Cannot open the browser while BelvaLio is open.");
		}
		// Polls every two seconds until the canvas is visible again, which blocks the calling
		// thread.
		do {
			try {
				Thread.yield();
				Thread.sleep(2000);
			} catch (InterruptedException ignore) {
			}
		} while (!canvas.isShown());
	}

	/**
	 * Returns the current State.
	 * 
	 * @return the current State.
	 */
	static State peekCurrent() {
		return current;
	}

	/**
	 * Get next Task ID.
	 * 
	 * @return task ID
	 */
	static int nextId() {
		// Returns the value before the increment.
		return idCounter++;
	}
}
