/*
 * Lets the user pick a country flag and one of three kits, shows a live preview over a scrolling
 * grass backdrop, and on OK adds the result as a new pattern element. enter loads country 1 and
 * kit 1 and renders the preview. keyPressed reloads either the flag pixels or the layered renderer
 * and renders again, so flagPixels, renderer and flagImage must be set before paint or a key runs.
 * onItemAction renders the final image and hands it to the move/resize state, while run advances
 * the backdrop scroll and reschedules itself.
 */
package de.brironor.state.concrete;

import de.belvalio.ArrowIcons;
import de.belvalio.Backdrop;
import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.belvalio.LayeredImage;
import de.belvalio.PatternImage;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlagSelectState extends State implements KeyHandler, ItemListener, Runnable {

    /**
     * Index 0 holds a placeholder that is never shown: enter starts at 1 and keyPressed wraps
     * between 1 and maxCountryIndex, which is 32 for these 33 entries.
     */
    private static String[] countryCodes = 
        {"NULL", "ALG", "ARG", "AUS", "BRA", "CHI", "CIV", "CMR", "DEN", "ENG",
         "ESP", "FRA", "GER", "GHA", "GRE", "HON", "ITA", "JPN", "KOR", "MEX",
         "NED", "NGA", "NZL", "PAR", "POR", "PRK", "RSA", "SRB", "SUI", "SVK",
         "SVN", "URU", "USA"};
    private static final int maxCountryIndex = countryCodes.length - 1;
    
    Image topArrow = null;
    Image bottomArrow = null;
    Image rightArrow = null;
    Image leftArrow = null;

    protected Backdrop backdrop = null;
    protected long lastTimeMillis;
    /**
     * Backdrop scroll position in pixels, kept below the backdrop image width; scrollAccum holds
     * the leftover milliseconds short of one 100 ms step.
     */
    protected int scrollX;
    protected int scrollAccum;
    
    /**
     * Runs from 1 to maxCountryIndex; it indexes countryCodes and is passed to
     * PatternImage.loadFlagPixels.
     */
    int countryIndex;
    int flagWidth;
    int flagHeight;
    int[] flagPixels;
    /**
     * Runs from 1 to 3; it indexes the color tables directly but ASSET_PATHS at kitIndex - 1.
     */
    int kitIndex;
    LayeredImage renderer;
    Image flagImage;

    /**
     * Enter state
     */
    public final void enter() {
        toolBar.setListener(this);
        toolBar.clear();
        toolBar.setLeftItem(10);
        toolBar.setRightItem(2);

        backdrop = new Backdrop("/grass.png", 2, 0);

        rightArrow = ArrowIcons.getRightArrow();
        leftArrow = ArrowIcons.getLeftArrow();
        topArrow = ArrowIcons.getUpArrow();
        bottomArrow = ArrowIcons.getDownArrow();

        // Both loads must run before the preview render below, which reads flagPixels, flagWidth,
        // flagHeight and renderer.
        loadCountry(1);
        selectKit(1);

        // The preview passes 256 where the final render in onItemAction passes
        // opacities[kitIndex]; otherwise the two calls match.
        flagImage = renderer.renderImage(addColors[kitIndex], tintColors[kitIndex],
                                         highlightColors[kitIndex], 256,
                                         flagPixels, 0, 0, flagWidth, flagHeight);
        
        // Resetting the clock here keeps the first run pass from adding the time spent outside
        // this state to the scroll.
        scrollX = 0;
        scrollAccum = 0;
        lastTimeMillis = System.currentTimeMillis();
    }
    
    private void loadCountry(int index) {
        countryIndex = index;
        flagWidth = 128;
        flagHeight = 64;
        flagPixels = PatternImage.loadFlagPixels(index);
    }
    
    private void selectKit(int kit) {
        kitIndex = kit;
        renderer = null;
        renderer = ImageTools.loadLayeredImage(PatternImage.ASSET_PATHS[kitIndex - 1]);
    }

    /**
     * Exit state
     */
    public final void exit() {
        leftArrow = null;
        rightArrow = null;
        topArrow = null;
        bottomArrow = null;
        flagPixels = null;
        renderer = null;
        flagImage = null;
        backdrop = null;
    }

    /**
     * Paint the canvas
     *
     * @param graphics the Graphics object to be used for rendering the canvas
     */
    public final void paint(Graphics graphics) {
        backdrop.paint(graphics, canvasWidth, contentHeight);

        graphics.setFont(Handset.largeFont);
        graphics.setColor(0x000000);
        // The code is drawn twice, black at (width - 2, 4) and then white at (width - 4, 2),
        // giving a dark shadow two pixels down and right of the white text.
        graphics.drawString(countryCodes[countryIndex],canvasWidth - 2, 4, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(countryCodes[countryIndex], canvasWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);

        if (flagImage != null) {
            // Arrows sit 8 pixels outside each flag edge; for a 240-wide canvas and a 128-wide
            // flag, cx is 120 and width2 is 64, so the left arrow ends at x 48 and the right arrow
            // starts at x 192.
            int cx = canvasWidth >> 1;
            int cy = contentHeight >> 1;
            int imgWidth = flagImage.getWidth();
            int imgHeight = flagImage.getHeight();

            int width2 = imgWidth >> 1;
            int height2 = imgHeight >> 1;

            graphics.drawImage(flagImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(topArrow, cx, cy - height2 - 8, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(bottomArrow, cx, cy + height2 + 8, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(leftArrow, cx - width2 - 8, cy, Graphics.RIGHT | Graphics.VCENTER);
            graphics.drawImage(rightArrow, cx + width2 + 8, cy, Graphics.LEFT | Graphics.VCENTER);
        }

        drawToolBar(graphics);
    }

    /**
     * Process a key being pressed
     *
     * @param keyCode the key being pressed
     */
    public final void keyPressed(int keyCode) {
        // Left and right step through countries with wrap-around (1 minus one gives
        // maxCountryIndex, maxCountryIndex plus one gives 1) and keep the current kit; the flag
        // pixels are reloaded and rendered with the existing renderer.
        if (keyCode == Handset.leftKey) {
            countryIndex--;

            if (countryIndex < 1)
                countryIndex = maxCountryIndex;

            flagPixels = null;
            flagImage = null;

            loadCountry(countryIndex);

            flagImage = renderer.renderImage(addColors[kitIndex],
                    tintColors[kitIndex], highlightColors[kitIndex], 256,
                    flagPixels, 0, 0, flagWidth, flagHeight);
        } else if (keyCode == Handset.rightKey) {
            countryIndex++;

            if (countryIndex > maxCountryIndex)
                countryIndex = 1;

            flagPixels = null;
            flagImage = null;

            loadCountry(countryIndex);

            flagImage = renderer.renderImage(addColors[kitIndex],
                    tintColors[kitIndex], highlightColors[kitIndex], 256,
                    flagPixels, 0, 0, flagWidth, flagHeight);
        } else if (keyCode == Handset.upKey) {
            // Up and down cycle the kit through 1 to 3 with wrap-around, keeping the current flag
            // pixels and rendering them with the newly loaded renderer.
            kitIndex--;

            if (kitIndex < 1)
                kitIndex = 3;

            renderer = null;
            flagImage = null;

            selectKit(kitIndex);
            flagImage = renderer.renderImage(addColors[kitIndex], tintColors[kitIndex],
                    highlightColors[kitIndex], 256, flagPixels, 0, 0, flagWidth, flagHeight);

        } else if (keyCode == Handset.downKey) {
            kitIndex++;

            if (kitIndex > 3)
                kitIndex = 1;

            renderer = null;
            flagImage = null;
            
            selectKit(kitIndex);
            flagImage = renderer.renderImage(addColors[kitIndex], tintColors[kitIndex],
                    highlightColors[kitIndex], 256, flagPixels, 0, 0, flagWidth, flagHeight);

        } else {
            // Other keys go to the toolbar, whose listener was set to this state in enter.
            toolBar.keyPressed(keyCode);
        }
        
        repaintCanvas();
    }

    /**
     * Process a repeated key
     *
     * @param keyCode the key being repeated
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased() {
    }
    
    /**
     * Respond to item selection
     */
    public final void onItemAction(int item) {
        switch (item) {
            case -2:
                switchTo("EDIT");
                break;

            case -1:
                // Center the new pattern on the background image
                int dx = (background != null) ? ((background.getWidth() - flagImage.getWidth()) >> 1) : 0;
                int dy = (background != null) ? ((background.getHeight() - flagImage.getHeight()) >> 1) : 0;
                
                flagImage = renderer.renderImage(addColors[kitIndex], tintColors[kitIndex],
                    highlightColors[kitIndex], opacities[kitIndex], flagPixels, 0, 0, flagWidth, flagHeight);

                // The pattern keeps the kit and country indexes with the image and is appended to
                // elements before the move/resize state receives it as its selected item.
                PatternImage pattern = new PatternImage(dx, dy, kitIndex, countryIndex, flagImage);
                elements.addElement(pattern);
                
                MoveResizeScreen screen = (MoveResizeScreen)getState("MOVE_RESIZE");
                screen.setSelectedItem(pattern);
                setState(screen);
                screen.setMode(1);
                return;

            default:
                break;
        }
    }

    /**
     * Main task loop
     */
    public final void run() {
        long curTime = System.currentTimeMillis();
        int deltaTime = (int)(curTime - lastTimeMillis);
        
        if (backdrop != null) {
           scrollAccum += deltaTime;
           
           // The backdrop moves one pixel per full 100 ms: a 250 ms delta gives scrollAccum 250,
           // so scrollX grows by 2 and 50 ms carries over. An accumulator of exactly 100 waits for
           // the next pass.
           if (scrollAccum > 100) {
               scrollX += (scrollAccum / 100);
               scrollAccum = scrollAccum % 100;
               // Wrapping at the image width keeps the offset inside the tiled backdrop; the same
               // value is used for both axes.
               scrollX %= backdrop.getImage().getWidth();
               backdrop.setOffset(scrollX, scrollX);
           }
        }
        
        lastTimeMillis = System.currentTimeMillis();
        
        runCurrentTask();
    }
}
