/*
 * Lets the user crop and rotate the background photo before editing. The crop box is four edge
 * positions in background pixels. In selector mode (1) the toolbar picks an edge, a rotation, OK
 * or back; in edit mode (2) the arrow keys move the chosen edge, and back restores its saved
 * position. On entry the box covers the whole image, and run shrinks it inward over ten steps
 * while key input is ignored; run also feeds a held key back as repeats. OK cuts the box out of
 * the background, scales it to fit the canvas and moves to the editor.
 */
package de.brironor.state.concrete;

import de.belvalio.ArrowIcons;
import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.belvalio.ItemEntry;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Crops and rotates the background photo
 */
public final class PhotoCropState extends State implements ItemListener, KeyHandler, Runnable {

    /**
     * Crop edges in background pixel coordinates; left and top are where the kept area starts and
     * right and bottom where it ends, so the cut width is cropRight - cropLeft.
     */
    int cropLeft;
    int cropTop;
    int cropRight;
    int cropBottom;
    /**
     * Position of the selected edge when edit mode was entered, restored if edit mode is
     * cancelled.
     */
    int savedEdge;
    /**
     * Edge being highlighted or moved: 1 top, 2 right, 3 bottom, 4 left, 0 none.
     */
    int selectedEdge;
    int cropMode;
    
    /**
     * Key held for auto-repeat, 0 when none; repeatTime is when it was last set.
     */
    int pendingKey;
    long repeatTime;
    /**
     * Steps left in the opening animation; while above 0 all key input is ignored and no edge is
     * highlighted.
     */
    int openingCountdown = 10;
    long lastTick;
    /**
     * Toolbar item last chosen in selector mode, used to reselect it whenever selector mode is
     * rebuilt.
     */
    int selectedOption;
    
    private void setCropMode(int cropMode) {
        this.cropMode = cropMode;
        
        switch (cropMode) {
            case 1:// SELECTOR_MODE:
                toolBar.clear();
                toolBar.setLeftItem(10);
                toolBar.setRightItem(1);
                // The select positions below follow the order of these addItem calls: position 3
                // is the item added with 1, position 5 the one with 2, position 2 the one with 3
                // and position 4 the one with 4, matching the edge numbers, while position 0 is
                // the item added with 5.
                toolBar.addItem(19, 5);
                toolBar.addItem(18, 6);
                toolBar.addItem(6, 3);
                toolBar.addItem(3, 1);
                toolBar.addItem(5, 4);
                toolBar.addItem(4, 2);
                
                // For any selectedOption that is not an edge, such as the 5 set in enter or a
                // rotation, the first item is selected.
                switch (selectedOption) {
                    case 1:// TOP_EDGE:
                        toolBar.select(3);
                        break;
                        
                    case 2:// RIGHT_EDGE:
                        toolBar.select(5);
                        break;
                        
                    case 3:// BOTTOM_EDGE:
                        toolBar.select(2);
                        break;
                        
                    case 4:// LEFT_EDGE:
                        toolBar.select(4);
                        break;
                        
                    default:
                        toolBar.select(0);
                        break;
                }
                
                break;
                
            // Edit mode keeps only the two side buttons, so onItemAction then sees just -2 and -1.
            case 2:// EDIT_MODE:
                toolBar.clear();
                toolBar.setLeftItem(10);
                toolBar.setRightItem(2);
                break;
        }
    }
    
    /**
     * Enter state
     */
    public final void enter() {
        openingCountdown = 10;
        lastTick = System.currentTimeMillis();
        pendingKey = 0;
        toolBar.setListener(this);
        
        // The box starts around the whole image, and run then moves each edge 10 pixels inward, so
        // a 240 by 180 photo ends with left 10, top 10, right 230 and bottom 169.
        if (background != null) {
            cropLeft = 0;
            cropTop = 0;
            cropRight = background.getWidth();
            cropBottom = background.getHeight() - 1;
        }
        
        // 5 is not an edge number, so setCropMode selects the first toolbar item and
        // updateSelectedEdge takes its id.
        selectedOption = 5;
        setCropMode(1);
        updateSelectedEdge();
        runCurrentTask();
    }

    /**
     * Exit state
     */
    public final void exit() {
        ArrowIcons.reset();
    }

    /**
     * Paint the display canvas
     *
     * @param graphics the Graphics context to be used for rendering the canvas
     */
    public final void paint(Graphics graphics) {
        if (background != null) {
            int dx = getOffsetX();
            int dy = getOffsetY();

            graphics.drawImage(background, dx, dy, Graphics.TOP | Graphics.LEFT);

            long time = System.currentTimeMillis();
            // flash flips every 1024 ms and toggle every 256 ms; offset is the position within the
            // current 1024 ms period divided by 128, so 0 to 7 (900 gives 7), which makes the edit
            // arrows slide up to 7 pixels.
            boolean flash = ((time >>> 10) & 0x01) != 0;
            boolean toggle = ((time >>> 8) & 0x01) != 0;
            int offset = ((int)(time & 0x03FF) >> 7);

            boolean selectTop = (selectedEdge == 1);
            boolean selectBottom = (selectedEdge == 3);
            boolean selectLeft = (selectedEdge == 4);
            boolean selectRight = (selectedEdge == 2);

            int minX = dx + cropLeft;
            int maxX = dx + cropRight;
            int minY = dy + cropTop;
            int maxY = dy + cropBottom;

            graphics.setColor(0x000000);

            // Everything outside the box is blacked out: full-height strips left and right, then
            // strips above and below that span only the box width.
            graphics.fillRect(0, 0, minX, contentHeight); /* Left */
            graphics.fillRect(maxX, 0, canvasWidth - maxX, contentHeight); /* Right */

            graphics.fillRect(minX, 0, maxX - minX, dy + cropTop); /* Top */
            graphics.fillRect(minX, maxY, maxX - minX, contentHeight - maxY); /* Bottom */

            graphics.setStrokeStyle(Graphics.DOTTED);
            // Each edge line is red unless it is the selected edge after the opening animation,
            // which blinks between yellow and orange; lines are two pixels thick, drawn inward
            // from the right and bottom edges.
            graphics.setColor((openingCountdown <= 0 && selectTop) ? (toggle ? 0xFFFF00 : 0xFF8000) : 0xFF0000);

            graphics.drawLine(0, minY, canvasWidth, minY);
            graphics.drawLine(0, minY + 1, canvasWidth, minY + 1);
            graphics.setColor((openingCountdown <= 0 && selectBottom) ? (toggle ? 0xFFFF00 : 0xFF8000) : 0xFF0000);

            graphics.drawLine(0, maxY, canvasWidth, maxY);
            graphics.drawLine(0, maxY - 1, canvasWidth, maxY - 1);
            graphics.setColor((openingCountdown <= 0 && selectLeft) ? (toggle ? 0xFFFF00 : 0xFF8000) : 0xFF0000);

            graphics.drawLine(minX, 0, minX, contentHeight);
            graphics.drawLine(minX + 1, 0, minX + 1, contentHeight);
            graphics.setColor((openingCountdown <= 0 && selectRight) ? (toggle ? 0xFFFF00 : 0xFF8000) : 0xFF0000);

            graphics.drawLine(maxX - 1, 0, maxX - 1, contentHeight);
            graphics.drawLine(maxX - 2, 0, maxX - 2, contentHeight);
            graphics.setStrokeStyle(Graphics.SOLID);

            // In edit mode the selected edge gets an arrow that alternates every 1024 ms between
            // pointing out of and into the box, shifted by the sliding offset.
            if (cropMode == 2) {
                if (selectTop) {
                    int x = (minX + maxX) >> 1;

                    if (flash)
                        graphics.drawImage(ArrowIcons.getUpArrow(), x, minY - 2 - offset, Graphics.BOTTOM | Graphics.HCENTER);
                    else
                        graphics.drawImage(ArrowIcons.getDownArrow(), x, minY + 2 + offset, Graphics.TOP | Graphics.HCENTER);
                }

                if (selectBottom) {
                    int x = (minX + maxX) >> 1;

                    if (flash)
                        graphics.drawImage(ArrowIcons.getUpArrow(), x, maxY - 2 - offset, Graphics.BOTTOM | Graphics.HCENTER);
                    else
                        graphics.drawImage(ArrowIcons.getDownArrow(), x, maxY + 2 + offset, Graphics.TOP | Graphics.HCENTER);
                }

                if (selectLeft) {
                    int y = (minY + maxY) >> 1;

                    if (flash)
                        graphics.drawImage(ArrowIcons.getLeftArrow(), minX - 2 - offset, y, Graphics.RIGHT | Graphics.VCENTER);
                    else
                        graphics.drawImage(ArrowIcons.getRightArrow(), minX + 2 + offset, y, Graphics.LEFT | Graphics.VCENTER);
                }

                if (selectRight) {
                    int y = (minY + maxY) >> 1;

                    if (flash)
                        graphics.drawImage(ArrowIcons.getLeftArrow(), maxX - 2 - offset, y, Graphics.RIGHT | Graphics.VCENTER);
                    else
                        graphics.drawImage(ArrowIcons.getRightArrow(), maxX + 2 + offset, y, Graphics.LEFT | Graphics.VCENTER);
                }
            }
        }
        else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, canvasWidth, contentHeight);
        }
        
        drawToolBar(graphics);
    }

    /**
     * Process a key being pressed
     *
     * @param keyCode the key to be pressed
     */
    public final void keyPressed(int keyCode) {
        if (openingCountdown > 0)
            return;
            
        // A new press cancels any auto-repeat that run would otherwise keep sending.
        pendingKey = 0;

        // Each arrow key moves the selected edge one pixel. The box keeps at least two pixels each
        // way, which the scaling after OK interpolates between: top stays within 0 to
        // cropBottom - 2, bottom within cropTop + 2 to the image height, left within 0 to
        // cropRight - 2, and right within cropLeft + 2 to the image width. Keys along the other
        // axis do nothing.
        if (cropMode == 2) {
            if (keyCode == Handset.upKey) {
                if (selectedEdge == 1) {
                    if (cropTop > 0) {
                        --cropTop;
                    } else {
                        return;
                    }
                }
                else if (selectedEdge == 3) {
                    if (cropBottom > cropTop + 2)
                        --cropBottom;
                    else
                        return;
                }
            }
            else if (keyCode == Handset.downKey) {
                if (selectedEdge == 1) {
                    if (cropTop + 2 < cropBottom) {
                        ++cropTop;
                    } else {
                        return;
                    }
                }
                else if (selectedEdge == 3) {
                    if (cropBottom < background.getHeight())
                        ++cropBottom;
                    else
                        return;
                }
            }
            else if (keyCode == Handset.leftKey) {
                if (selectedEdge == 4) {
                    if (cropLeft > 0) {
                        --cropLeft;
                    } else {
                        return;
                    }
                }
                else if (selectedEdge == 2) {
                    if (cropRight > cropLeft + 2) {
                        --cropRight;
                    } else {
                        return;
                    }
                }
            }
            else if (keyCode == Handset.rightKey) {
                if (selectedEdge == 4) {
                    if (cropLeft + 2 < cropRight) {
                        ++cropLeft;
                    } else {
                        return;
                    }
                }
                else if (selectedEdge == 2) {
                    if (cropRight < background.getWidth())
                        ++cropRight;
                    else
                        return;
                }
            }
            else {
                // Non-arrow keys go to the toolbar, which in edit mode holds only the two side
                // buttons.
                toolBar.keyPressed(keyCode);
                repaintCanvas();
                return;
            }
        }
        else if (cropMode == 1) {
            // In selector mode keys move the toolbar selection, and the highlighted edge follows
            // it.
            toolBar.keyPressed(keyCode);
            updateSelectedEdge();
        }
    }

    /**
     * Highlight the edge of the item selected in the toolbar
     */
    private void updateSelectedEdge() {
        if (cropMode == 1) {
            ItemEntry item;

            // The selected item's id becomes the edge to highlight, so the rotation items give 5
            // or 6, which paint does not treat as an edge.
            if ((item = toolBar.getSelected()) != null) {
                selectedEdge = item.getId();
                runCurrentTask();
                return;
            }

            // With no item selected, no edge is highlighted.
            selectedEdge = 0;
            repaintCanvas();
        }
    }

    /**
     * Handle a key and remember it for auto-repeat
     *
     * @param keyCode the key to be handled
     */
    public final void keyRepeated(int keyCode) {
        // Repeats are ignored during the opening animation, like presses.
        if (openingCountdown > 0)
            return;
        
        // The repeated key is handled as a press and kept so that run can repeat it.
        handleKeyPressed(keyCode);
        pendingKey = keyCode;
        repeatTime = System.currentTimeMillis();
    }

    /**
     * Stop repeating the pending key
     */
    public final void keyReleased() {
        // Releasing any key stops run from repeating the pending one.
        pendingKey = 0;
    }

    /**
     * Respond to item selection
     */
    public final void onItemAction(int item) {
        switch (cropMode) {
            case 1:// SELECTOR_MODE
                // Remembered so that returning to selector mode reselects this item.
                selectedOption = item;
                
                switch (item) {
                    // Any id other than -2, -1, 5 and 6 enters edit mode for that edge; for 1 to 4
                    // the edge's current position is saved first so back can restore it.
                    default:
                        selectedEdge = item;

                        switch (selectedEdge) {
                            case 1:// TOP_EDGE
                                savedEdge = cropTop;
                                break;

                            case 2:// RIGHT_EDGE
                                savedEdge = cropRight;
                                break;

                            case 3:// BOTTOM_EDGE
                                savedEdge = cropBottom;
                                break;

                            case 4:// LEFT_EDGE
                                savedEdge = cropLeft;
                                break;
                        }

                        setCropMode(2);
                        runCurrentTask();
                        break;

                    case -2:
                        switchTo("CAMERA");
                        break;
                        
                    case -1:
                        // The cut covers cropRight - cropLeft by cropBottom - cropTop pixels
                        // starting at cropLeft, cropTop.
                        background = Image.createImage(background, cropLeft, cropTop,
                            cropRight - cropLeft, cropBottom - cropTop, Sprite.TRANS_NONE);
                        
                        // The scale is a 10-bit fixed-point factor (1024 is 1.0), the smaller of
                        // the width and height ratios, so the result fits the canvas. A 200 by 150
                        // crop on a 240 by 320 canvas gives 1228 and 2184, so 1228 is used and the
                        // image becomes 239 by 179; smaller crops are enlarged the same way.
                        int maxScale = Math.min(((canvasWidth << 10) / background.getWidth()), 
                            ((canvasHeight << 10) / background.getHeight()));
                        
                        // Taking the max with 1 keeps each side at least one pixel.
                        int width = Math.max(1, (background.getWidth() * maxScale) >>> 10);
                        int height = Math.max(1, (background.getHeight() * maxScale) >>> 10);
                        background = ImageTools.scaleImage(background, width, height, true);
                
                        switchTo("EDIT");
                        break;
                        
                    case 5: // Rotate Left
                    case 6: // Rotate Right
                        // A collection runs first, since the old and the rotated image both exist
                        // until background is replaced.
                        System.gc();

                        // Save margins
                        int top = cropTop;
                        int right = background.getWidth() - cropRight;
                        int bottom = background.getHeight() - cropBottom;
                        int left = cropLeft;
                        
                        int transform;
                        int newTop;
                        int newRightMargin;
                        int newBottomMargin;
                        int newLeft;
                        
                        // Rotate left/right and swap margins accordingly
                        if (item == 5) {
                            newTop = right;
                            newRightMargin = bottom;
                            newBottomMargin = left;
                            newLeft = top;
                            transform = Sprite.TRANS_ROT270;
                        } else {
                            newTop = left;
                            newRightMargin = top;
                            newBottomMargin = right;
                            newLeft = bottom;
                            transform = Sprite.TRANS_ROT90;
                        }

                        // The new image has width and height swapped, and drawing the whole source
                        // with the transform at 0,0 fills it.
                        Image rotated = Image.createImage(background.getHeight(), background.getWidth());
                        rotated.getGraphics().drawRegion(background, 0, 0, background.getWidth(), background.getHeight(),
                            transform, 0, 0, 0);

                        background = rotated;
                        cropTop = newTop;
                        cropRight = background.getWidth() - newRightMargin;
                        cropBottom = background.getHeight() - newBottomMargin;
                        cropLeft = newLeft;
                        break;
                }
                break;

            case 2:// EDIT_MODE
                switch (item) {
                    // Back in edit mode returns the moved edge to the position saved when edit
                    // mode began.
                    case -2:
                        switch (selectedEdge) {
                            case 1:// TOP_EDGE
                                cropTop = savedEdge;
                                break;

                            case 2:// RIGHT_EDGE
                                cropRight = savedEdge;
                                break;

                            case 3:// BOTTOM_EDGE
                                cropBottom = savedEdge;
                                break;

                            case 4:// LEFT_EDGE
                                cropLeft = savedEdge;
                                break;
                        }

                        setCropMode(1);
                        repaintCanvas();
                        break;

                    // OK keeps the moved edge and returns to the selector.
                    case -1:
                        setCropMode(1);
                        repaintCanvas();
                        break;
                }
                break;
        }
    }

    /**
     * Main task loop
     */
    public final void run() {
        // Each pass that comes more than 80 ms after the last step moves all four edges one pixel
        // inward, for 10 steps, so the animation lasts at least 800 ms.
        if (openingCountdown > 0 && (System.currentTimeMillis() - lastTick) > 80) {
            ++cropTop;
            ++cropLeft;
            --cropRight;
            --cropBottom;
            
            --openingCountdown;
            lastTick = System.currentTimeMillis();
        }
        
        if (cropMode == 2 && pendingKey != 0) {
            // Once 100 ms have passed since the last repeat, the pending key goes to
            // handleKeyRepeated on every pass until a key press or release clears it.
            if (System.currentTimeMillis() - repeatTime > 100)
                handleKeyRepeated(pendingKey);
        }

        runCurrentTask();
    }
}
