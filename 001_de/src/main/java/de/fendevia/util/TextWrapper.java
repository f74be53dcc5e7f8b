package de.fendevia.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Helper class to wrap(split) text into multiple lines
 * Splits at spaces, tabs and line breaks; whitespace is trimmed from the beginning and the end of a line
 * A single word wider than the line width is kept on one line
 */
public final class TextWrapper {
    // //////////////////////////////////////////////////
    //                 I/O Method
    // //////////////////////////////////////////////////
    
    public static final Vector wrapText(String text, Font font, int maxLineWidth) {
        // Strict comparison: text exactly maxLineWidth wide goes through the loop. Narrower text
        // is returned as one element as it stands, line breaks included.
        if(font.stringWidth(text) < maxLineWidth) {
            Vector lines = new Vector(1);
            lines.addElement(text);
            return lines;
        }
        
        char[] chars = text.toCharArray();
        Vector lines = new Vector(32, 16);
        int lineWidth = 0;
        int wordWidth = 0;
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        
        for(int i = 0; i < chars.length; i++) {
            
            if(chars[i] != ' ' && chars[i] != '\n' && chars[i] != '\t') {
                word.append(chars[i]);
                wordWidth += font.charWidth(chars[i]);
            }
            
            // Whitespace or last character: the current word is complete
            if(    (chars[i] == ' ')
                || (chars[i] == '\n')
                || (chars[i] == '\t')
                || (i == chars.length - 1)
            ) {
                // The separator is added before the width check, so its width counts toward
                // whether the word fits. Consecutive whitespace adds one space each.
                line.append(' ');
                lineWidth += font.charWidth(' ');
                
                // New Word would exceed line width
                if(lineWidth + wordWidth > maxLineWidth) {
                    String lineStr = line.toString().trim();
                    // Skips the empty line an overflow produces when the line held only spaces.
                    if(lineStr.length() > 0)
                        lines.addElement(lineStr);
                    lineWidth = 0;
                    line.delete(0, line.length());
                }
                
                // Append current word to line
                line.append(word);
                lineWidth += wordWidth;
                word.delete(0, word.length());
                wordWidth = 0;
            }
            
            // New line
            if(chars[i] == '\n') {
                // Runs after the word was appended, and adds even an empty line, so "a\n\nb" gives
                // "a", "", "b".
                lines.addElement(line.toString().trim());
                lineWidth = 0;
                line.delete(0, line.length());
            }
        }
        
        // Flushes the last line; the loop only emits a line on overflow or '\n'.
        String lineStr = line.toString().trim();
        if(lineStr.length() > 0)
            lines.addElement(lineStr);
        
        return lines;
    }
    
    // //////////////////////////////////////////////////
    //                 Constructor
    // //////////////////////////////////////////////////
    
    private TextWrapper(){}
}
