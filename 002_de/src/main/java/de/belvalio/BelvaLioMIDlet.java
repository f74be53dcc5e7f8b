/*
 * Drives the application lifecycle. The first successful startApp gets the display, builds the
 * MainCanvas, loads Handset with that canvas, shows it full screen and then calls State.init.
 * Later calls only show and repaint the existing canvas, and destroyApp clears the started flag
 * and passes null to State.setState.
 */
package de.belvalio;

import de.fendevia.state.State;
import de.fendevia.util.Handset;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BelvaLioMIDlet extends MIDlet {
    
    protected MainCanvas canvas;
    private Display display;
    private boolean started = false;

    protected void startApp() throws MIDletStateChangeException {
        if (!started) {
        	try
        	{
	            display = Display.getDisplay(this);
	            canvas = new MainCanvas();
	            Handset.load(canvas);
	            display.setCurrent(canvas);
	            canvas.setFullScreenMode(true);
	            canvas.repaint();	            
	            State.init(this, display, canvas);
	            // Set only after every step above has succeeded, so a failed start leaves it false
	            // and the next startApp repeats the whole setup.
	            started = true;
        	} 
        	catch (Exception e)
        	{
        		display.setCurrent(new Alert(e.toString() + ": " + e.getMessage()));
        	}
        } else {
            display.setCurrent(canvas);
            canvas.repaint();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        started = false;
        State.setState(null);
    }
}
