package de.fendevia.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Used to share information about the handset platform.
 *
 * <code>Handset</code> is the central factory for all handset-specific data: it
 * provides the active handset properties and platform data as well as the
 * available fonts.
 */
public final class Handset {
    /**
     * The handset's unique identifier.
     */
    public static int handsetId;

    /**
     * The handset's configuration properties. They are loaded from the
     * "/config.properties" resource.
     */
    public static Properties properties;

    /**
     * The small font-object, a plain small proportional font.
     */
    public static Font smallFont;

    /**
     * The large font-object, a bold large proportional font.
     */
    public static Font largeFont;

    /**
     * The scan-codes for the handset's controller keys.
     */
    public static int upKey, downKey, rightKey, leftKey, fireKey;

    /**
     * The scan-codes for the handset's soft-keys.
     */
    public static int softLeftKey, softRightKey;

    /**
     * The scan-codes for the special keys.
     */
    public static int digit1Key = '1', digit2Key = '2', digit8Key = '8',
    digit9Key = '9';
    public static int starKey, hashKey;

    /**
     * Loads all of the Handset's immutable data, i.e. properties, key-codes
     * and fonts.
     */
    public static void load(Canvas canvas)
            throws IllegalStateException {
        // Starts at 0, so a failed load never leaves an earlier id behind.
        handsetId = 0;
        // Read the properties.
        // Catch any exception that could occur and re-throw it with an
        // explaining error-message.
        try {
            // Any failure while reading is rethrown as IllegalStateException.
            properties = Properties.load("/config.properties");
        }
        catch (Exception e) {
            throw new IllegalStateException("Handset.load(Canvas): Error while reading Properties - " + e.toString());
        }

        // Read the handset id from the properties. If it is missing, stop
        // the app.
        handsetId = Integer.parseInt(Handset.properties.getProperty("handset-id"));
        // A missing "handset-id" makes parseInt throw before this check. Only an explicit 0
        // reaches it.
        if (handsetId == 0)
            throw new IllegalStateException("Handset.load(): Platform detection failed");

        // Meanwhile we know the handset, preset the scan-codes.
        loadKeys(handsetId, canvas);

        // Load the fonts:
        loadFonts();
    }

    /**
     * Loads the fonts that will be used during our application's runtime and
     * stores them in singleton objects.
     */
    private static void loadFonts() {
        // Load all of the required fonts, storing the references to them
        // in the appropriate fields.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Only the large bold and small plain fonts are kept in fields.
        largeFont             = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont =             Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Loads all of the key-codes and initializes them depending on the
     * given handset id. This method should always be assumed system-specific.
     *
     * @throws IllegalArgumentException when the key-codes could not be properly
     *         initialized, i.e. when an ambiguous or unknown handset exists.
     *         Note that an invalid handset-profile will cause this.
     */
    private static void loadKeys(int id, Canvas canvas)
            throws IllegalArgumentException {
        // Retrieve the key-codes of the game actions:
        upKey    = canvas.getKeyCode(Canvas.UP);
        // The codes from the canvas are defaults. The switch below overrides some of them per
        // handset id.
        downKey  = canvas.getKeyCode(Canvas.DOWN);
        rightKey = canvas.getKeyCode(Canvas.RIGHT);
        leftKey  = canvas.getKeyCode(Canvas.LEFT);
        fireKey  = canvas.getKeyCode(Canvas.FIRE);

        // Digits and specials default to their character codes:
        digit1Key = '1';
        digit2Key = '2';
        digit8Key = '8';
        digit9Key = '9';
        starKey   =                  '*';
        hashKey   =                  '#';

        // Platform-specific key-codes:
        switch (id) {
        // Every branch sets both soft keys, since the canvas provides no codes for them.
        case 1:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 2:
            upKey    = 38;
            downKey  = 40;
            rightKey = 39;
            leftKey  = 37;
            fireKey  = 10;
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 11001:
        case 11002:
        case 11003:
        case 11005:
        case 11103:
        case 11104:
        case 11105:
        case 11106:
        case 11999:
            upKey    = -1;
            downKey  = -2;
            rightKey = -4;
            leftKey  = -3;
            fireKey  = -5;
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 12001:
        case 12002:
        case 12003:
        case 12100:
        case 12102:
        case 12103:
        case 12104:
        case 12999:
            softLeftKey  = -1;
            softRightKey = -4;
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
        case 13116:
            fireKey  = -5;
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 13100:
        case 13101:
        case 13102:
        case 13103:
        case 13104:
        case 13105:
        case 13106:
        case 13107:
        case 13108:
        case 13109:
        case 13110:
        case 13111:
        case 13112:
        case 13113:
        case 13114:
        case 13115:
        case 13208:
        case 13999:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 14001:
        case 14002:
        case 14003:
        case 14004:
        case 14005:
        case 14006:
        case 14007:
        case 14008:
        case 14200:
        case 14201:
        case 14202:
        case 14203:
        case 14999:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 14100:
            softLeftKey  = -6;
            softRightKey = -7;
            fireKey  = -5;
            upKey    = -1;
            downKey  = -2;
            break;
        case 15001:
        case 15002:
        case 15003:
        case 15004:
        case 15005:
        case 15098:
        case 15999:
            // The choice depends on the sign of the fire code reported by the canvas. A negative
            // fire code selects the negative soft-key codes.
            if (fireKey < 0) {
                softLeftKey  = -21;
                softRightKey = -22;
            }
            else {
                softLeftKey  = 21;
                softRightKey = 22;
            }
            break;
        case 15099:
            upKey    = -1;
            downKey  = -2;
            rightKey = -4;
            leftKey  = -3;
            fireKey  = 13;
            softLeftKey  = -10;
            softRightKey = -11;
            break;
        case 16001:
        case 16004:
        case 16005:
        case 16007:
        case 16008:
        case 16009:
        case 16010:
        case 16502:
        case 16999:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 16002:
        case 16006:
            softLeftKey  = -202;
            softRightKey = -203;
            break;
        case 16003:
        case 16501:
        case 16503:
            softLeftKey  = -202;
            softRightKey = -203;
            break;
        case 17001:
        case 17999:
            softLeftKey  = 0;
            softRightKey = 0;
            break;
        case 18001:
        case 18002:
        case 18004:
        case 18009:
            softLeftKey  = 21;
            softRightKey = 22;
            break;
        case 18003:
        case 18005:
        case 18006:
        case 18007:
        case 18008:
        case 18999:
            softLeftKey  = -21;
            softRightKey = -22;
            break;
        case 19001:
        case 19002:
        case 19003:
        case 19004:
        case 19005:
        case 19999:
            // Left and right are swapped compared with the -6/-7 branches.
            softLeftKey  = -7;
            softRightKey = -6;
            break;
        case 20001:
        case 20999:
            softLeftKey  = -21;
            softRightKey = -22;
            break;
        case 21001:
        case 21002:
        case 21999:
        case 22001:
        case 22999:
        case 25001:
        case 25002:
        case 25003:
        case 25999:
        case 26001:
        case 26999:
            softLeftKey  = 57345;
            softRightKey = 57346;
            break;
        case 23001:
        case 23999:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 24001:
            upKey = 1;
            downKey = 6;
            rightKey = 5;
            leftKey = 2;
            fireKey = -8;
            // In these branches the soft keys are character codes.
            softLeftKey  = 'q';
            softRightKey = 'o';
            digit2Key = 50;
            digit8Key = 56;
            break;
        case 24002:
        case 24003:
        case 24004:
        case 24005:
        case 24999:
            upKey = 1;
            downKey = 6;
            rightKey = 5;
            leftKey = 2;
            fireKey = -8;
            softLeftKey  = 'q';
            softRightKey = 'p';
            // These ids map the digit keys to letter codes instead of digit characters.
            digit2Key = 'e';
            digit8Key = 'x';
            break;
        case 26002:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        case 27001:
        case 27999:
            softLeftKey  = -6;
            softRightKey = -7;
            break;
        // Not caught in load, so an unknown id ends load with IllegalArgumentException.
        default:
            throw new IllegalArgumentException("Handset.loadKeys(): Ambiguous or unknown Platform");
        }
    }

    /**
     * Holds only static data, so it is never instantiated.
     */
    private Handset() {
    }
}
