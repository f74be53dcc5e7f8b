package de.brironor.state;

import de.brironor.state.concrete.CropState;
import de.brironor.state.concrete.ElementPickState;
import de.brironor.state.concrete.ErrorState;
import de.brironor.state.concrete.IntroState;
import de.brironor.state.concrete.MenuState;
import de.brironor.state.concrete.MoveResizeState;
import de.brironor.state.concrete.PictureSaveState;
import de.brironor.state.concrete.SelectState;
import de.brironor.state.concrete.SplashState;
import de.brironor.state.concrete.CameraState;
import de.fendevia.ElementSprite;
import de.fendevia.Icons;
import de.fendevia.ImageUtils;
import de.fendevia.ItemBar;
import de.fendevia.util.DebugConsole;
import de.fendevia.util.KeyListener;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract base-class for J2ME-State pattern.
 * Only one AppState is active at a time.
 * Further variables with meaning for more than one AppState are also defined
 * static here.
 */
public abstract class AppState {

	/**
	 * Alpha scale of each element (Texture.render's alphaScale, which scales the texel alpha).
	 */
	public static final int alphaScales[] = { 0, 256, 256, 255 - 31 };
	
	/**
	 * Lighting color of each element (Texture.render's lightingColor, added to each texel).
	 */
	public static final int lightingColors[] = { 0, 0, 131586, 2105376 };
	
	/**
	 * Material color of each element (Texture.render's materialColor, which the texels are modulated with).
	 */
	public static final int materialColors[] = { 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
	
	/**
	 * Mask color of each element (Texture.render's maskColor, added after modulation).
	 */
	public static final int maskColors[] = { 0x000000, 0x6090A0, 0x506070, 0x506070 };

	/**
	 * The bar with tool buttons, one bar for all states.
	 */
	protected static ItemBar toolBar = null;

	/**
	 * The background image, one background for all states.
	 */
	protected static Image background = null;
	
	/**
	 * A buffer for background and additional items.
	 */
	protected static Image buffer = null;

	/**
	 * List with additional items.
	 */
	protected static Vector items = null;

	/**
	 * Current screen-width.
	 */
	protected static int width = 0;

	/**
	 * Current screen height.
	 */
	protected static int height = 0;

	/**
	 * YBegin of toolBar.
	 */
	protected static int barY = 0;

	/**
	 * MIDP Display.
	 */
	public static Display display = null;

	/**
	 * MIDP Canvas.
	 */
	protected static Canvas canvas = null;

	/**
	 * MIDP MIDlet.
	 */
	protected static MIDlet midlet = null;

	/**
	 * Hashtable with all registered AppStates by name.
	 */
	private static Hashtable states = null;

	/**
	 * Current AppState.
	 */
	private static AppState current = null;

	/**
	 * Set to true while switching between two runnable states.
	 * Stops dispatching of scheduleUpdate() calls.
	 */
	private static boolean transitioning = false;

	/**
	 * Number of pending serial callbacks.
	 */
	private static int lockCount = 0;

	/**
	 * Counter incremented after each run of a runnable state.
	 */
	private static int idCounter = 0;

	/**
	 * If anything goes wrong during initialization, this AppState is
	 * set to notify the user about that.
	 */
	protected static AppState errorState = null;
	
	/**
	 * Icon to visualize that the program waits for something.
	 */
	private static Image hourglass = null;

	/**
	 * After calling setState, the old state is painted with this flag
	 * to mask the exiting state. The flag must be changed in setState,
	 * because the process of entering a new state may not finish right
	 * after setState is called.
	 */
	private static boolean repaintPending = false;

	/**
	 * For leaking-key prevention. Time for last call to setState.
	 */
	private static long transitionTime = 0;

	/**
	 * Called by setState when this state becomes active. Used to
	 * initialize the instance variables of the state.
	 */
	public abstract void enter();
	
	/**
	 * Called by the MIDlet (delegated) on GUI repaint requests.
	 *
	 * @param graphics The Graphics object.
	 */
	public abstract void paint(Graphics graphics);

	/**
	 * Called by setState when this state is left. Used to cleanup the
	 * instance variables to avoid running out of memory.
	 */
	public abstract void exit();

	/**
	 * Get a specific AppState object identifiable by it's name.
	 * 
	 * @param name the name of the State
	 * @return AppState-object
	 * 
	 */
	public static final AppState getState(Object name) {
		// Returns null for an unregistered name. Before init or after release the map is null and
		// this call throws.
		return (AppState) states.get(name);
	}

	/**
	 * Paint method, delegated from Canvas
	 * 
	 * @param graphics Graphics-object to receive paint calls. 
	 */
	public static final void paintCurrent(Graphics graphics) {
		// While setState runs, current is null, so frames painted in between are filled black
		// instead of showing a half-exited state.
		if ( (current != null) && (canvas != null) ) {
			// Cache the screen size for the states.
			width = canvas.getWidth();
			height = canvas.getHeight();
			// width, height and barY are refreshed on every paint, so states read the values of
			// the last paint. toolBar must be set before a current state is painted.
			barY = height - toolBar.getBarHeight();
			// delegate to current.paint(Graphics)
			current.paint(graphics);
			// repaintPending is only true during the forced repaint at the start of setState, so
			// the hourglass marks the old state as leaving.
			if (repaintPending && (hourglass != null)) {
				graphics.drawImage(hourglass, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
			}
		} else if (canvas != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * keyPressed, delegated from Canvas, NOT MIDlet
	 * (optimize event chain by one delegation call)
	 * 
	 * @param keyCode is mapped from system key-code to Handset.keyXXX
	 */
	public static final void dispatchKeyPressed(int keyCode) {
		// Keys arriving within 600 ms after the last setState began are dropped, so a press meant
		// for the old state does not reach the new one. The two methods below use the same rule.
		if ( (current != null) && (current instanceof KeyListener)
			&& ((System.currentTimeMillis() - transitionTime) > 600) ) {
			((KeyListener)current).keyPressed(keyCode);
		}
	}

	/**
	 * keyRepeated, delegated from Canvas, NOT MIDlet
	 * (optimize event chain by one delegation call)
	 *  
	 * @param keyCode is mapped from system key-code to Handset.keyXXX
	 */
	public static final void dispatchKeyRepeated(int keyCode) {
		if ( (current != null) && (current instanceof KeyListener)
			&& ((System.currentTimeMillis() - transitionTime) > 600) ) {
			((KeyListener)current).keyRepeated(keyCode);
		}
	}

	/**
	 * keyReleased, delegated from Canvas, NOT MIDlet
	 * (optimize event chain by one delegation call)
	 *  
	 * @param keyCode is mapped from system key-code to Handset.keyXXX
	 */
	public static final void dispatchKeyReleased(int keyCode) {
		if ( (current != null) && (current instanceof KeyListener)
			&& ((System.currentTimeMillis() - transitionTime) > 600) ) {
			((KeyListener)current).keyReleased(keyCode);
		}
	}

	/**
	 * Repaint canvas if it is present.
	 */
	protected static final void repaintCanvas() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/**
	 * Increment lockCount
	 *
	 */
	protected static final synchronized void lock() {
		// Synchronized because the count is raised by the scheduling caller and lowered inside the
		// serial callback.
		lockCount++;
	}

	/**
	 * Decrement lockCount
	 *
	 */
	protected static final synchronized void unlock() {
		lockCount--;
	}

	/**
	 * Get current value of lockCount
	 * @return lockCount
	 */
	protected static final synchronized int getLockCount() {
		return lockCount;
	}

	/**
	 * scheduleUpdate decides whether the current AppState should start a new
	 * background-operation.
	 *  
	 * Is called from the "run"-method of the current AppState and the
	 * "enter"-method of the next AppState.
	 */
	protected static final void scheduleUpdate() {
		// At most one callback is queued at a time: lockCount goes up before callSerially and down
		// when the callback starts. Nothing is queued while transitioning.
		if ( (current != null) && (current instanceof Runnable)
			&& !transitioning && (getLockCount() <= 0) ) {
			// increment lockCount
			lock();
			// bind current state to local variable,
			// the callback only runs it if it is still current
			final AppState state = current;
			// A callSerially runnable runs on the event thread after pending repaints are
			// serviced, so the repaint below makes each pass paint first and then run.
			display.callSerially(new Runnable() {
				public final void run() {
					// decrement lockCount
					unlock();
					// delegate to current state.run
					if (peekCurrent() == state) {
						try {
							((Runnable)state).run();
							// Only reached when run returns normally. The id is discarded, so the
							// counter just counts completed passes.
							nextId();
						} catch (Exception err) {
							// Any exception from run replaces the running state with the error
							// state.
							DebugConsole.printException(err);
							setState(errorState);
						}
					}
				}
			} );
			if (canvas != null) {
				canvas.repaint();
			}
		}
	}

	/**
	 * Terminate transition of runnable states. The new state must have
	 * finished it's setState-call.
	 */
	private static final void endTransition() {
		// The flag must be cleared first, or scheduleUpdate would return without queuing.
		transitioning = false;
		scheduleUpdate();
	}

	/**
	 * Start transition. Call serviceRepaints.
	 */
	private static final void beginTransition() {
		transitioning = true;
		if (canvas != null) {
			// Flushes paints still queued for the old state before it exits.
			canvas.serviceRepaints();
		}
		Thread.yield();
	}

	/**
	 * Register MIDP graphic interfaces and instantiate static variables.
	 */
	public static final void init(MIDlet midlet, Display display, Canvas canvas) {
		// load hourglass
		hourglass = ImageUtils.loadImage("/hour_glass.png");
		// set MIDlet
		AppState.midlet = midlet;
		// set Display
		AppState.display = display;
		// set Canvas
		AppState.canvas = canvas;
		// create States map
		states = new Hashtable();
		// create ErrorState and register it
		errorState = new ErrorState();
		// Registered before the try block, so a failure while building the other states still has
		// a state to switch to.
		states.put("ERROR", errorState);
		// create command bar
		toolBar = new ItemBar(
			ImageUtils.loadImage("/bar.png"),
			ImageUtils.loadImage("/bar_button_normal.png"),
			ImageUtils.loadImage("/bar_button_focused.png"),
			ImageUtils.loadImage("/button_symbols.png"),
			18 );
		try {
			// Instantiate object list
			items = new Vector();
			
			// Instantiate and register all states.
			states.put("SPLASH", new SplashState());
			states.put("INFO", new IntroState());
			states.put("CAMERA", new CameraState());
			states.put("CUT", new CropState());
			states.put("EDIT", new MenuState());
			states.put("ELEMENT", new ElementPickState());
			// PICK and TRASH are two instances of SelectState that differ only by the constructor
			// argument.
			states.put("PICK", new SelectState(SelectState.MOVERESIZE));
			states.put("TRASH", new SelectState(SelectState.DELETE));
			states.put("MOVE_RESIZE", new MoveResizeState());
			states.put("SAVE", new PictureSaveState());
			
			// Set the SplashState as start state
			setNamedState("SPLASH");
		} catch (Exception err) {
			// Any exception while building the states or entering SPLASH ends in the error state.
			DebugConsole.printColored(
				"Error during State.initStates(). Halted.",
				0x808080 );
			DebugConsole.printException(err);
			setState(errorState);
		}
	}

	/**
	 * Cleanup all static variables
	 */
	public static final void release() {
		// Clear object-list
		if (items != null) {
			// Called from setState(null) after current was cleared. current and midlet are left as
			// they are.
			items.removeAllElements();
		}
		items = null;
		background = null;
		buffer = null;
		toolBar = null;
		hourglass = null;
		if (states != null) {
			states.clear();
		}
		states = null;
		display = null;
		canvas = null;
		errorState = null;
	}

	/**
	 * Get current AppState
	 */
	public static final AppState getCurrent() {
		return current;
	}

	/**
	 * Set a new AppState.
	 * 
	 * Should be called in the "enter" method, or "exit" method of the currently
	 * active AppState, or on key events.
	 * 
	 * Called multiple times from the same state the exit and enter
	 * methods of the next state should be able to handle old events correctly.
	 * 
	 * The next state is not guaranteed to enter() before the old state's
	 * exit-method returns.
	 * 
	 * The exit/enter methods must not call rendering commands, they should
	 * instead use the abstract paint()-method. During the interruption of
	 * repaintCanvas (call of next.enter -> exit), repaint can't be
	 * guaranteed to work as usual.
	 * 
	 * @param next State to substitute the current state with
	 */
	public static final void setState(AppState next) {
		// For a runnable old state, the transition flag stops its loop from queuing another pass
		// during the switch.
		if ( (current != null) && (current instanceof Runnable) ) {
			beginTransition();
		}
		// Force the system to finish old painting.
		repaintPending = true;
		// The old state is painted once more, with the hourglass, before its exit runs.
		repaintCanvas();
		if (canvas != null) {
			canvas.serviceRepaints();
		}
		// Save current AppState
		AppState save = current;
		// Neutralize current AppState
		current = null;
		// Finish current AppState
		if (save != null) {
			// current is already null here, so paints during exit and enter draw black, and queued
			// callbacks of the old state are dropped.
			save.exit();
		}
		// Go to the next AppState
		// next == null quits from the application
		if (next != null) {
			try {
				// deactivate key-dispatching during switch
				transitionTime = System.currentTimeMillis();
				// enter may call setState itself; the state it switched to then stays current.
				// If it throws a RuntimeException, errorState becomes current without its enter
				// being called.
				next.enter();
				// Set current AppState to next, unless enter already switched on
				if (current == null) {
					current = next;
				}
				// garbage-collect
				System.gc();
			} catch (RuntimeException err) {
				// some critical problem
				DebugConsole.printException(err);
				// let the user know about it
				current = errorState;
			}
			// Force the system to finish the transition.
			// Further disable the painting of old state.
			repaintPending = false;
			// repaintPending is cleared first, so the new state is painted once without the
			// hourglass before setState returns.
			repaintCanvas();
			if (canvas != null) {
				canvas.serviceRepaints();
			}
			if (current instanceof Runnable) {
				// A scheduleUpdate inside next.enter found current still null and did nothing, so
				// the loop of a runnable state starts here.
				endTransition();
			}
		} else {
			// finish display operations right now
			if (canvas != null) {
				canvas.serviceRepaints();
			}
			// release memory
			release();
			// midlet is not cleared by release, so it is still usable here.
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Set the next AppState with states-map.
	 * 
	 * Should be called in the "enter" method, or "exit" method of the currently
	 * active AppState, or on key events.
	 * 
	 * Can be called multiple times from the same state, the exit and enter
	 * methods of the next state should be able to handle old events correctly.
	 * 
	 * The next state is not guaranteed to enter() before the old state's
	 * exit-method returns.
	 * 
	 * The exit/enter methods must not execute rendering commands but paint.
	 * During the interruption of enter, calls to repaint cannot be guaranteed
	 * to work. 
	 * 
	 * @param name of next AppState
	 */
	public static final void setNamedState(Object name) {
		AppState next = getState(name);
		if (next != null) {
			setState(next);
		} else {
			DebugConsole.printColored(
				"setNamedState: unknown state ["
					+ ((name != null) ? name.toString() : "_null_")
					+ "]",
				0xFF00FF );
			// An unknown name falls back to the error state.
			setState(errorState);
		}
	}

	/**
	 * Draw the item-bar in a given Graphics object at barY across the
	 * screen width.
	 * 
	 * @param graphics The Graphics object.
	 */
	protected static final void drawBar(Graphics graphics) {
		// Uses width and barY cached by the last paintCurrent.
		toolBar.paint(graphics, 0, barY, width);
	}

	/**
	 * Translate and clip a given Graphics to the centered background image.
	 * 
	 * @param graphics The Graphics object.
	 */
	protected static final void clipToImage(Graphics graphics) {
		int width = background.getWidth();
		int height = background.getHeight();
		// translate
		int x = (AppState.width - width) >> 1;
		// Centres the image horizontally on screen and vertically above the bar. Example: width
		// 240 with image 200 gives x = 20; barY 300 with image height 260 gives y = 20.
		int y = (barY - height) >> 1;
		// Translates by the difference, so the resulting translation is exactly (x, y) whatever it
		// was before.
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
		// clip
		graphics.setClip(0, 0, width, height);
	}

	/**
	 * Draw Items (Elements, Images and the background).
	 * 
	 * @param graphics The Graphics object.
	 */
	protected static final void drawItems(Graphics graphics, ElementSprite focused, int mode, int selectColor, int normalColor) {
		
		// 1. Image background
		// 2. ElementSprite elements sprites with image
		// 3. ElementSprite rectangles around visible elements

		graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Items are drawn in list order, so later items cover earlier ones. Borders follow in a
		// second pass, so they lie over all images.
		for (int i = 0; i < items.size(); i++) {
			ElementSprite item = (ElementSprite)items.elementAt(i);
			Image image = item.getImage();
			if (image != null) {
				// Draw element
				graphics.drawImage(image, item.getX(), item.getY(), Graphics.LEFT | Graphics.TOP);
			}
		}
		for (int i = 0; i < items.size(); i++) {
			ElementSprite item = (ElementSprite)items.elementAt(i);
			// Mode 1 borders and numbers every item, mode 4 borders only the focused one, modes 2
			// and 3 add arrows to the focused one. Mode 0 draws images only.
			if ( (mode == 1) || (mode == 4) ) {
				if (mode == 4) {
					if (item == focused) {
						// color selected element
						drawItemBorder(graphics, focused, item, selectColor, normalColor);
					}
				} else {
					// color element
					drawItemBorder(graphics, focused, item, selectColor, normalColor);
				}
				if (mode == 1) {
					// Draw number above every element
					char number = (char)('1' + i);
					int x = item.getX() + (item.getWidth() >> 1);
					int y = item.getY() + (item.getHeight() >> 1) - (graphics.getFont().getHeight() >> 1);
					// draw shadow
					graphics.setColor(0x000000);
					// Four one-pixel offsets in black outline the digit, so it stays readable on
					// any background.
					graphics.drawChar(number, x, y - 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawChar(number, x, y + 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawChar(number, x - 1, y, Graphics.TOP | Graphics.HCENTER);
					graphics.drawChar(number, x + 1, y, Graphics.TOP | Graphics.HCENTER);
					// draw character
					graphics.setColor((item == focused) ? selectColor : normalColor);
					graphics.drawChar(number, x, y, Graphics.TOP | Graphics.HCENTER);
					if (items.size() > 1 && item == focused) {
						if (selectColor == normalColor) {
							graphics.drawImage(Icons.getArrowUp(), x, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							graphics.drawImage(Icons.getArrowDown(), x, y + graphics.getFont().getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
			} else if ( ((mode == 3) || (mode == 2)) && (item == focused) ) {
				// color selected element
				drawItemBorder(graphics, focused, item, selectColor, normalColor);
				if (mode == 2) {
					// In mode 2 the arrows sit 4 pixels outside the border; in mode 3 (below) they
					// sit inside it.
					graphics.drawImage(Icons.getArrowLeft(), item.getX() - 4, item.getY() + (item.getHeight() >> 1), Graphics.VCENTER | Graphics.RIGHT);
					graphics.drawImage(Icons.getArrowRight(), item.getX() + item.getWidth() + 4, item.getY() + (item.getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
					graphics.drawImage(Icons.getArrowUp(), item.getX() + (item.getWidth() >> 1), item.getY() - 4, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawImage(Icons.getArrowDown(), item.getX() + (item.getWidth() >> 1), item.getY() + 4 + item.getHeight(), Graphics.TOP | Graphics.HCENTER);
				} else if (mode == 3) {
					graphics.drawImage(Icons.getArrowLeft(), item.getX() + 4 + 4, item.getY() + (item.getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
					graphics.drawImage(Icons.getArrowRight(), item.getX() + item.getWidth() - 4, item.getY() + (item.getHeight() >> 1), Graphics.VCENTER | Graphics.RIGHT);
					graphics.drawImage(Icons.getArrowUp(), item.getX() + (item.getWidth() >> 1), item.getY() + 4, Graphics.TOP | Graphics.HCENTER);
					graphics.drawImage(Icons.getArrowDown(), item.getX() + (item.getWidth() >> 1), item.getY() - 4 + item.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
	}

	private static final void drawItemBorder(Graphics graphics, ElementSprite selected, ElementSprite item, int selectColor, int normalColor) {
		graphics.setColor((item == selected) ? selectColor : normalColor);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.drawRect(item.getX(), item.getY(), item.getWidth(), item.getHeight());
		// The stroke is reset, so later drawing is not dotted.
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	protected static final void captureBuffer() {
		// Needs background and items set. Mode 0 with no focus copies the background and item
		// images without borders.
		buffer = Image.createImage(background.getWidth(), background.getHeight());
		// draw background and items onto the image buffer
		drawItems(buffer.getGraphics(), null, 0, 0xFFFF00, 0xFF0000);
	}

	/**
	 * Undo the translation and clip operation set by clipToImage.
	 * 
	 * @param graphics The Graphics object.
	 */
	protected static final void resetClip(Graphics graphics) {
		// Returns the translation to the origin and clips to the full screen as cached by the last
		// paint.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, width, height);
	}
	
	/**
	 * Get current AppState, avoiding direct member accesses from inner classes.
	 * 
	 * @return current AppState
	 */
	static final AppState peekCurrent() {
		return current;
	}

    /**
     * Get a new id. If this method is called very often the ids
     * wrap around and repeat.
     * 
     * @return an id that can to be used for identifying instances
     */
	static final int nextId() {
		// Post-increment returns the old value. Past Integer.MAX_VALUE it wraps to negative
		// numbers.
		return idCounter++;
	}
}
