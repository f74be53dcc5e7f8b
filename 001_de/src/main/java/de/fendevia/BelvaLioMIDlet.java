package de.fendevia;

import de.brironor.state.AppState;
import de.fendevia.util.DebugConsole;
import de.fendevia.util.Handset;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet's entry point.
 */
public class BelvaLioMIDlet extends MIDlet {

    /** The game canvas to be used by this application. */
    protected MainCanvas canvas;
    
    /** Current display object. */
    private Display display;

    /** Indicates whether a game context exists. */
    private boolean started = false;

    /** Application startup. */
    protected final void startApp() throws MIDletStateChangeException {
    
        // Start new game context when no such exists
        if (!started) {
            // startApp is also called when a paused MIDlet resumes, so the context is built only
            // on the first call while started is false.
            try {
                // Create display and canvas
                display = Display.getDisplay(this);
                // The canvas is created before Handset.load and DebugConsole.init because both
                // receive it.
                canvas  = new MainCanvas();
                
                // Initialize handset support
                Handset.load(canvas);
                
                // Initialize debugging
                DebugConsole.init(canvas);
                
                // Associate canvas with display
                display.setCurrent(canvas);

                // Switch to fullscreen mode and request a repaint
                canvas.setFullScreenMode(true);
                // started is set only after AppState.init succeeds, so a failed startup is retried
                // on the next startApp.
                canvas.repaint();
                
                // Initialize application state
                AppState.init(this, display, canvas);
                
                // Indicate that the game is running
                started = true;
                
            } catch (Exception e) {
                // Fatal error: construct an error alert and display it
                display.setCurrent(new Alert(e.toString() + ": " + e.getMessage()));
            }

        // Restore canvas when a paused game is continued
        } else {
            // Associate canvas with display and redraw contents
            display.setCurrent(canvas);
            // The resume path reuses the canvas and state built on the first call and only shows
            // and redraws them.
            canvas.repaint();
        }
    }

    /** The application is being paused. */
    protected final void pauseApp() {
    }

    /** Application shutdown. */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

        // Indicate that the game is no longer running
        started = false;
        
        // With started false and the instance cleared, a later startApp builds a fresh context.
        AppState.setState(null);
    }
}
