/*
 * Keeps a scrolling text log as two parallel Vectors, one holding wrapped text lines and one
 * holding each line's color. init must run first, because it sets the wrap width, creates both
 * Vectors and takes the font from Handset.smallFont. That means Handset.load must already have
 * filled smallFont, or the width check inside TextWrapper.wrapText gets a null font. Every print
 * method ends in printColored, which wraps the text and appends each piece with its color.
 */
package de.fendevia.util;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class DebugConsole {
    private static Vector lines;
    private static Vector colors;
    private static int width;
    private static Font font;
    
    /**
     * Prepares the console; lines are wrapped to the width of the canvas
     * @param canvas the canvas the console belongs to
     */
    public static final void init(Canvas canvas) {
        width   = canvas.getWidth();

        lines = new Vector(128, 32);
        colors = new Vector(128, 32);
        
        font = Handset.smallFont;
    }
    
    public static final void print(String text) {
        printColored(text, 0xFFFFFF);
    }
    
    public static final void printException(Exception ex) {
        print("Exception:");
        printColored(ex.toString(), 0xFF00FF);
        print("getMessage():");
        if(ex.getMessage() == null)
            printColored("[null]", 0x808000);
        else
            printColored(ex.getMessage(), 0x808000);
    }
    
    public static final void printColored(String text, int color) {
        Vector newlines = TextWrapper.wrapText(text, font, width);
        for(int i = 0; i < newlines.size(); i++) {
            lines.addElement(newlines.elementAt(i));
            // Adding one color per wrapped line keeps both Vectors the same length, so index i in
            // colors gives the color of line i.
            colors.addElement(new Integer(color));
        }
        
    }
}
