/*
 * Lets the user pick a country flag and one of three elements, and shows the element rendered with
 * that flag's pixels over a scrolling grass background. On action -1 the result becomes a new
 * ElementSprite that is added to items and handed to the MOVE_RESIZE state. flagIndex and
 * elementId are the two picks. Each arrow key changes one pick, reloads its pixels or texture,
 * then re-renders preview from both. enter loads everything and exit drops it, so paint, the keys
 * and run rely on enter having run first. run advances the grass scroll from elapsed time.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.Background;
import de.fendevia.ElementSprite;
import de.fendevia.Icons;
import de.fendevia.ImageUtils;
import de.fendevia.Texture;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ElementPickState extends AppState implements KeyListener, ActionListener, Runnable {

    /**
     * Entry 0 is never shown here, because flagIndex always wraps within 1..32.
     */
    private static String[] COUNTRY_CODES = {"NULL", "ANG", "ARG", "AUS", "BRA", "CIV", "CRC", "CRO", "CZE", "ECU",

            "ENG", "FRA", "GER", "GHA", "IRN", "ITA", "JPN", "KOR", "MEX", "NED",

            "PAR", "POL", "POR", "KSA", "SWE", "SCG", "ESP", "SUI", "TOG", "TRI",

            "TUN", "UKR", "USA"};

    /**
     * Time of the previous run, reset in enter so the first tick does not count time spent outside
     * this state.
     */
    protected long lastTime;

    Image upArrowImage = null;

    Image downArrowImage = null;

    Image rightArrowImage = null;

    Image leftArrowImage = null;

    protected Background grassBackground = null;

    /**
     * Grass scroll position in pixels, wrapped to below the grass image width.
     */
    protected int scrollOffset;

    /**
     * Milliseconds not yet turned into scroll; each full 100 ms adds one pixel.
     */
    protected int scrollAccumulator;

    /**
     * Selected flag, 1..32, also used as the index into COUNTRY_CODES.
     */
    int flagIndex;

    int previewWidth;

    int previewHeight;

    /**
     * Pixels of the selected flag, passed to every renderImage call.
     */
    int[] pixels;

    /**
     * Selected element, 1..3; it indexes the color and alpha tables and names the texture
     * resource.
     */
    int elementId;

    Texture elementData;

    Image preview;

    public final void enter() {
        toolBar.setListener(this);
        toolBar.reset();
        toolBar.setLeftSlot(10);
        toolBar.setRightSlot(2);

        grassBackground = new Background("/grass.png", 2, 0);
        rightArrowImage = Icons.getArrowRight();
        leftArrowImage = Icons.getArrowLeft();
        upArrowImage = Icons.getArrowUp();
        downArrowImage = Icons.getArrowDown();

        // Pixels and texture must both be loaded before the first render. This preview uses a
        // fixed alpha scale of 256, while the placed item is rendered with alphaScales.
        loadPixels(1);
        loadElement(1);

        preview = elementData.renderImage(lightingColors[elementId], materialColors[elementId], maskColors[elementId], 256, pixels, 0, 0, previewWidth, previewHeight);
        scrollOffset = 0;
        scrollAccumulator = 0;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Stores the flag index, fixes the preview size at 128 by 64, then loads that flag's pixels.
     */
    protected final void loadPixels(int id) {
        flagIndex = id;
        previewWidth = 128;
        previewHeight = 64;
        pixels = ElementSprite.loadFlagPixels(id);
    }

    protected final void loadElement(int id) {
        elementId = id;
        // The old texture becomes unreachable before the new one is loaded.
        elementData = null;
        // The resource name is built from the id, so id 2 loads /element_2.tom.
        elementData = ImageUtils.loadTexture("/element_" + elementId + ".tom");
    }

    /**
     * Releases any resources held by the state before it is removed.
     */
    public final void exit() {
        leftArrowImage = null;
        rightArrowImage = null;
        upArrowImage = null;
        downArrowImage = null;
        pixels = null;
        elementData = null;
        preview = null;
        grassBackground = null;
    }

    /**
     * Paints the scrolling grass, the country code and the element preview with its arrows.
     */
    public final void paint(Graphics g) {
        grassBackground.paint(g, width, barY);

        g.setFont(Handset.largeFont);
        g.setColor(0);
        // The text is drawn twice, black at (width-2, 4) and white at (width-4, 2), so the black
        // copy sits 2 pixels right of and 2 below the white one as a shadow.
        g.drawString(COUNTRY_CODES[flagIndex], width - 2, 4, Graphics.TOP | Graphics.RIGHT);

        g.setColor(0xffffff);
        g.drawString(COUNTRY_CODES[flagIndex], width - 4, 2, Graphics.TOP | Graphics.RIGHT);

        // Skips the preview and arrows while no rendered preview exists.
        if (preview != null) {
            int x = width >> 1;
            int y = barY >> 1;
            // Half sizes put each arrow 16 pixels beyond the preview's edge. A 128 by 64 preview
            // centred at (120, 100) puts the up arrow's bottom at y 100-32-16=52.
            int w = preview.getWidth() >> 1;
            int h = preview.getHeight() >> 1;
            g.drawImage(preview, x, y, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(upArrowImage, x, y - h - 16, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(downArrowImage, x, y + h + 16, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(leftArrowImage, x - w - 16, y, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(rightArrowImage, x + w + 16, y, Graphics.VCENTER | Graphics.LEFT);
        }
        AppState.drawBar(g);

    }

    /**
     * Left and right switch the country, up and down switch the element.
     */
    public final void keyPressed(int keyCode) {

        if (keyCode == Handset.keyLeft) {
            flagIndex--;
            // Left from flag 1 wraps to 32.
            if (flagIndex < 1) {
                flagIndex = 32;
            }

            // The old pixels and preview are dropped before the next flag loads; the current
            // texture is kept and reused.
            pixels = null;
            preview = null;

            loadPixels(flagIndex);

            preview = elementData.renderImage(lightingColors[elementId], materialColors[elementId], maskColors[elementId], 256, pixels, 0, 0, previewWidth, previewHeight);

        } else if (keyCode == Handset.keyRight) {
            flagIndex++;
            if (flagIndex > 32) {
                flagIndex = 1;
            }
            pixels = null;
            preview = null;

            loadPixels(flagIndex);

            preview = elementData.renderImage(lightingColors[elementId], materialColors[elementId], maskColors[elementId], 256, pixels, 0, 0, previewWidth, previewHeight);

        } else if (keyCode == Handset.keyUp) {
            // Elements cycle through 1..3 in both directions, and the flag pixels stay as they
            // are.
            elementId--;
            if (elementId < 1) {
                elementId = 3;
            }
            elementData = null;
            preview = null;

            loadElement(elementId);

            preview = elementData.renderImage(lightingColors[elementId], materialColors[elementId], maskColors[elementId], 256, pixels, 0, 0, previewWidth, previewHeight);

        } else if (keyCode == Handset.keyDown) {
            elementId++;
            if (elementId > 3) {
                elementId = 1;
            }
            elementData = null;
            preview = null;

            loadElement(elementId);

            preview = elementData.renderImage(lightingColors[elementId], materialColors[elementId], maskColors[elementId], 256, pixels, 0, 0, previewWidth, previewHeight);
        } else {
            // Other keys go to the toolbar, which may call onAction.
            toolBar.keyPressed(keyCode);
        }
        // Repaints after every key, including those the toolbar handled.
        repaintCanvas();
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void onAction(int action) {
        switch (action) {
            case -2:
                setNamedState("EDIT");
                break;


            // Action -1 places the element. With a background, the preview is centred on it: a 240
            // by 200 background and a 128 by 64 preview give x 56 and y 68. Without a background
            // it stays at 0,0.
            case -1:
                int x = 0, y = 0;

                if (background != null) {
                    x = (background.getWidth() - preview.getWidth()) >> 1;
                    y = (background.getHeight() - preview.getHeight()) >> 1;
                }

                // Re-rendered with the element's own alpha scale. That image becomes the sprite's.
                preview = elementData.renderImage(lightingColors[elementId],
                        materialColors[elementId], maskColors[elementId],
                        alphaScales[elementId], pixels, 0, 0,
                        previewWidth, previewHeight);

                // The sprite keeps both picks and the alpha-scaled image.
                ElementSprite item = new ElementSprite(x, y, elementId, flagIndex, preview);

                items.addElement(item);

                // The cast requires the MOVE_RESIZE entry to be a MoveResizeState. The target is
                // set before the switch and the mode after it.
                MoveResizeState moveresize = (MoveResizeState) AppState.getState("MOVE_RESIZE");
                moveresize.setTarget(item);

                AppState.setState(moveresize);
                moveresize.setMode(1);
        }

    }

    public final void run() {
        long time = System.currentTimeMillis();
        // Elapsed milliseconds since the previous tick, narrowed to int.
        int elapsed = (int) (time - lastTime);
        if (grassBackground != null) {
            scrollAccumulator += elapsed;
            // Only more than 100 ms of accumulated time moves the grass, by one pixel per whole
            // 100 ms on both axes. For example, 250 ms gives +2 pixels and leaves 50 ms. Wrapping
            // by the image width keeps the offset inside the tile.
            if (scrollAccumulator > 100) {
                scrollOffset += (scrollAccumulator / 100);
                scrollAccumulator %= 100;
                scrollOffset %= grassBackground.getImage().getWidth();
                grassBackground.setOffset(scrollOffset, scrollOffset);
            }
        }
        // Read again instead of reusing time, so the time spent in this tick is not added to the
        // next one.
        lastTime = System.currentTimeMillis();

        scheduleUpdate();
    }

}
