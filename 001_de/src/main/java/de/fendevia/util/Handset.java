/*
 * Identifies the handset and fills static key codes and fonts that the rest of the program reads.
 * load reads the "/config.properties" resource into Properties and parses its "handset-id" entry
 * as an int. It then calls loadKeys, which takes the game keys from the canvas and overrides them
 * for each handset id, and finally loadFonts. None of the fields are usable before load has
 * returned.
 */
package de.fendevia.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Platform, system and handset info provider
 * Call load() and you are ready to get all the info you need about the system
 * 
 */
public final class Handset {
    // //////////////////////////////////////////////////
	//                    Constants
	// //////////////////////////////////////////////////
	private static final String FILENAME_CONFIG = "/config.properties";
	
    // //////////////////////////////////////////////////
	//                   Properties
	// //////////////////////////////////////////////////
	public static int handsetId;

	public static Properties properties;
	
	/**
     * Proportional plain small font and proportional bold large font
     */
	public static Font smallFont;
	public static Font largeFont;
	
	// //////////////////////////////////////////////////
	//              Constants Control
	// //////////////////////////////////////////////////
	public static int keyUp;
	public static int keyDown;
	public static int keyRight;
	public static int keyLeft;
	public static int keyFire;
	
	public static int softKeyLeft;
	public static int softKeyRight;
	
	public static int digitKeyFirst = '1';
	public static int digitKeyLast = '9';
	public static int keyStar;
	public static int keyHash;
	
	// //////////////////////////////////////////////////
	//                 I/O Method
	// //////////////////////////////////////////////////
	/**
	 * Handset identification
	 * Loads all handset specific data automatically
	 * @throws IllegalStateException If the properties cannot be read or no platform is configured
	 * @throws IllegalArgumentException If the platform is unknown
	 */
	public static final void load(Canvas canvas) throws IllegalStateException {
		// Reset first so that a failure while reading the properties leaves handsetId at 0 instead
		// of a value from an earlier call.
		handsetId = 0;
		
		// Read properties
        try {
            InputStream is = Thread.currentThread().getClass().getResourceAsStream(FILENAME_CONFIG);
            // A missing resource gives a null stream; raising IOException here sends it through
            // the same IllegalStateException path as a read error.
            if (is == null) throw new IOException();
        	properties = new Properties();
            try {
                properties.load (is);
            } finally {
                // Runs even when Properties.load throws on a wrong 'PROP' header or a short read,
                // so the stream is always closed.
                is.close();
            }
        } catch (IOException ex) {
            throw (new IllegalStateException("Handset.load(Canvas): Error while reading Properties"));
        }
        
        // Assign and verify Handset-ID
        handsetId = Integer.parseInt(properties.getProperty("handset-id"));
        // A missing key gives parseInt a null, which throws NumberFormatException before this
        // check; only an explicit 0 reaches it.
        if( (0    == handsetId)
        ) {
        	throw (new IllegalStateException("Handset.load(): Platform detection failed"));
        }
        
        // //////////////////////////////////////////////////
    	//              Control Keys
    	// //////////////////////////////////////////////////
    	loadKeys(handsetId, canvas);
    	
    	// //////////////////////////////////////////////////
    	//                   Fonts
    	// //////////////////////////////////////////////////
    	loadFonts(handsetId);
	}
	
	// //////////////////////////////////////////////////
	//                  Loading
	// //////////////////////////////////////////////////
	private static final void loadFonts(int handset) {
		// Only the small and the large font are kept
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		// Plain small proportional font; DebugConsole wraps its text with it.
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Bold large proportional font.
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}
	
	/**
	 * Game keys come from the canvas's own mapping first, and the digit, star and hash keys are
	 * set to their character codes. The switch then sets the soft keys for the given handset id,
	 * and for some ids it also replaces the directional keys with fixed codes.
	 */
	private static final void loadKeys(int handset, Canvas canvas) throws IllegalArgumentException {
    	keyUp = canvas.getKeyCode(Canvas.UP);
    	keyDown = canvas.getKeyCode(Canvas.DOWN);
    	keyRight = canvas.getKeyCode(Canvas.RIGHT);
    	keyLeft = canvas.getKeyCode(Canvas.LEFT);
    	keyFire = canvas.getKeyCode(Canvas.FIRE);
		
    	digitKeyFirst = '1';
    	digitKeyLast = '9';
    	keyStar = '*';
    	keyHash = '#';
    	
    	// Handset ids as configured in config.properties
    	switch(handset) {
    		case 1:
    			softKeyLeft = -6;
            	softKeyRight = -7;
    			break;
    		case 11001:
    		case 11002:
    		case 11003:
    		case 11103:
    		case 11104:
    		case 11105:
    			// These fixed codes replace whatever the canvas mapping gave for these ids.
    			keyUp = -1;
	        	keyDown = -2;
	        	keyRight = -4;
	        	keyLeft = -3;
	        	keyFire = -5;
    			softKeyLeft = -6;
            	softKeyRight = -7;
            	break;
    		case 12001:
    		case 12002:
    		case 12003:
    			softKeyLeft = -1;
            	softKeyRight = -4;
        		break;
    		case 13001:
    		case 13002:
    		case 13003:
    		case 13004:
    		case 13005:
    		case 13006:
    		case 13007:
    		case 13008:
    		case 13009:
    		case 13010:
    		case 13011:
    		case 13012:
    		case 13013:
    		case 13014:
    		case 13015:
    			softKeyLeft = -6;
            	softKeyRight = -7;
    			break;
    		case 14001:
    		case 14002:
    		case 14003:
    		case 14004:
    		case 14005:
    		case 14006:
    		case 14007:
    			softKeyLeft = -6;
            	softKeyRight = -7;
        		break;
    		case 15001:
    		case 15002:
    		case 15003:
    			// The soft-key sign follows the sign of the canvas FIRE code; for example, FIRE =
    			// -5 gives -21/-22 and FIRE = 53 gives 21/22.
    			if(keyFire < 0) {
    				softKeyLeft = -21;
        			softKeyRight = -22;
    			} else {
    				softKeyLeft = 21;
        			softKeyRight = 22;
    			}
        		break;
    		case 15099:
    			keyUp = -1;
	        	keyDown = -2;
	        	keyRight = -4;
	        	keyLeft = -3;
	        	// Fire is positive 13 here while the arrows stay negative.
	        	keyFire = 13;
    			softKeyLeft = -10;
            	softKeyRight = -11;
            	break;
    		case 16001:
    			softKeyLeft = -6;
            	softKeyRight = -7;
        		break;
        	case 16002:
        		softKeyLeft = -202;
        		softKeyRight = -203;
        		break;
        	case 17001:
        		// Both soft keys get code 0 for this id.
        		softKeyLeft = 0;
        		softKeyRight = 0;
        		break;
        	case 18001:
        	case 18002:
        	case 18004:
    			softKeyLeft = 21;
        		softKeyRight = 22;
        		break;
        	case 18003:
        	case 18005:
    			softKeyLeft = -21;
            	softKeyRight = -22;
        		break;
        	case 19001:
        		// Left and right are -7/-6, the reverse of the -6/-7 pair used by other ids.
        		softKeyLeft = -7;
        		softKeyRight = -6;
        		break;
        	case 20001:
    			softKeyLeft = -21;
            	softKeyRight = -22;
        		break;
        	default:
        		// By this point the directional and digit fields are already set, but the soft
        		// keys keep their earlier values.
        		throw(new IllegalArgumentException("Handset.loadKeys(): Ambiguous or unknown Platform"));
    	}
	}
	
	// //////////////////////////////////////////////////
	//                 Constructor
	// //////////////////////////////////////////////////
	private Handset() {}
}
