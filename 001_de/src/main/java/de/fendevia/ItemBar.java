/*
 * Draws a horizontal bar of icon slots over a tiled background and turns key presses into action
 * codes for a single ActionListener. Items are kept in order in a Vector. The focused field holds
 * the slot last selected, and Slot.setSelected keeps it up to date. Optional left and right soft
 * slots sit at the ends of the bar and report -1 and -2. paint recomputes the scroll window from
 * the focused item's index, so that item stays in view. The left and right keys move focus with
 * wrap-around.
 */
package de.fendevia;

import de.fendevia.util.KeyListener;
import de.fendevia.util.Handset;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ItemBar implements KeyListener {

    protected Image tileImage;
    protected Image itemImage;
    /**
     * activeImage's width sets the pitch of every cell in the layout. It is drawn behind selected
     * items and both soft slots, and itemImage behind the rest.
     */
    protected Image activeImage;
    /**
     * The strip holds columns equal-width icon cells side by side, and a slot's imageIndex picks
     * its cell.
     */
    protected Image iconStrip;
    protected int columns;
    protected Vector items;
    protected Slot leftSlot;
    protected Slot rightSlot;
    protected Slot focused;
    /**
     * Index of the first drawn item; paint recomputes it through clampScroll before drawing.
     */
    int scrollOffset;
    ActionListener listener;

    public ItemBar(Image tileImage, Image itemImage, Image activeImage, Image iconStrip, int columns) {
        this.tileImage = tileImage;
        this.itemImage = itemImage;
        this.activeImage = activeImage;
        this.iconStrip = iconStrip;
        this.columns = columns;

        items = new Vector();
        this.leftSlot = null;
        this.rightSlot = null;
        this.focused = null;
        scrollOffset = 0;
        listener = null;
    }

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    private final void notifyListener(int action) {
        if (listener != null)
            listener.onAction(action);
    }

    public final int getBarHeight() {
        return tileImage.getHeight();
    }

    public final void reset() {
        clearItems(false);
    }

    /**
     * Focus and scroll are reset together with the item list, so focused never points at a removed
     * slot; with keepBarItems true, the soft slots stay.
     */
    public final void clearItems(boolean keepBarItems) {
        focused = null;
        scrollOffset = 0;
        items.removeAllElements();
        if (!keepBarItems) {
            leftSlot = null;
            rightSlot = null;
        }
    }

    public final void addItem(int dataIndex, int action) {
        // -1 marks no item and is ignored, so the item count can be less than the number of calls.
        if (dataIndex != -1)
            items.addElement(new Slot(dataIndex, action));
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Returns -1 for a slot not in the list, including null focus, and clampScroll treats -1 as no
     * focus.
     */
    public final int indexOf(Slot slot) {
        return items.indexOf(slot);
    }

    public final Slot getItem(int index) {
        return (Slot) items.elementAt(index);
    }

    public final Slot getFocused() {
        return focused;
    }

    /**
     * The left soft slot carries action -1, the code keyPressed reports for it; passing -1 as the
     * index removes the slot.
     */
    public final void setLeftSlot(int index) {
        if (index != -1)
            leftSlot = new Slot(index, -1);
        else
            leftSlot = null;
    }

    public final Slot getLeftSlot() {
        return leftSlot;
    }

    /**
     * The right soft slot carries action -2, matching keyPressed; -1 removes it.
     */
    public final void setRightSlot(int index) {
        if (index != -1)
            rightSlot = new Slot(index, -2);
        else
            rightSlot = null;
    }

    /**
     * Draws the background image centred on the anchor, then the icon cell over it. The cell width
     * is the strip width divided by columns: a 120 px strip with 6 columns gives 20 px cells, and
     * imageIndex 2 starts at x 40.
     */
    protected final void drawItem(Graphics g, Slot slot, int anchorX, int anchorY) {
        if (slot != null) {
            // Soft slots are drawn with the active image even when not selected.
            Image slotImage = (slot.selected || slot == leftSlot || slot == rightSlot) ? activeImage
                    : itemImage;
            g.drawImage(slotImage, anchorX, anchorY, Graphics.HCENTER | Graphics.VCENTER);
            if (slot.imageIndex != -1) {
                int cellWidth = iconStrip.getWidth() / columns;
                int x = slot.imageIndex * cellWidth;
                g.drawRegion(iconStrip, x, 0, cellWidth, iconStrip.getHeight(), Sprite.TRANS_NONE, anchorX, anchorY,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Each item takes the active image width plus a 2 px gap. If either soft slot is present, one
     * such cell is reserved on both sides. For example, width 176 with a 20 px image gives 22 px
     * cells: 176 - 44 = 132, so 6 items fit.
     */
    private final int visibleCount(int width) {
        int barWidth = width;

        if (leftSlot != null || rightSlot != null)
            barWidth -= (activeImage.getWidth() + 2) * 2;
        int count = barWidth / (activeImage.getWidth() + 2);

        // Leave room for the scroll indicators when not all items fit
        if (count < items.size()) {
            // The rotated arrows are 8 px wide, so this takes another 20 px. Continuing the
            // example with 7 items, 132 - 20 = 112 leaves room for 5 cells.
            barWidth -= Icons.getArrowLeft().getWidth() + Icons.getArrowRight().getWidth() + 4;
            count = barWidth / (activeImage.getWidth() + 2);
        }

        return count;
    }

    /**
     * Moves offset by the least amount that brings focusedIndex into the window of visible items.
     * With 10 items, 5 visible, offset 0 and focus 7, this gives min(7 + 1 - 5, 10 - 5) = 3, a
     * window of 3 to 7. Focus 1 with offset 3 gives 1. With no focus, offset is kept.
     */
    private final int clampScroll(int offset, int focusedIndex, int width) {
        if (focusedIndex < 0)
            return offset;
        int visible = Math.min(visibleCount(width), items.size());
        if (focusedIndex >= offset && focusedIndex < offset + visible)
            return offset;

        if (focusedIndex < offset)
            return Math.max(0, focusedIndex);
        else if (focusedIndex >= offset + visible)
            return Math.min(focusedIndex + 1 - visible, items.size() - visible);

        return offset;
    }

    /**
     * The bar is drawn at x, y and is width wide. The caller's clip is narrowed to the
     * bar here and restored at the end.
     */
    public final void paint(Graphics g, int x, int y, int width) {
        // The caller's clip is saved here and restored at the end, because clipRect can only
        // narrow it.
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, tileImage.getHeight());

        // Tiles are repeated until they cover the width; the last one is cut off by the clip.
        for (int i = x; i < x + width; i += tileImage.getWidth())
            g.drawImage(tileImage, i, y, Graphics.TOP | Graphics.LEFT);

        int itemImageOffsetX = activeImage.getWidth() >> 1;
        int itemImageOffsetY = tileImage.getHeight() >> 1;
        int posX = x;
        int posY = y;
        // The arrows default to 2 and width - 2. If a soft slot is present they move in by one
        // cell, for example to 24 and width - 24 with a 20 px image.
        int arrowLeftX = 2, arrowRightX = width - 2;
        if (leftSlot != null) {
            drawItem(g, leftSlot, posX + itemImageOffsetX + 2, posY + itemImageOffsetY);
            g.setColor(0x000000);
            // The separator is one full cell from the left edge: (10 + 2) * 2 = 24 px for a 20 px
            // image.
            g.drawLine(posX + (itemImageOffsetX + 2) * 2, posY, posX + (itemImageOffsetX + 2) * 2,
                    posY + tileImage.getHeight());
            arrowLeftX = activeImage.getWidth() + 2 + 2;
            arrowRightX = width - activeImage.getWidth() - 2 - 2;
        }
        if (rightSlot != null) {
            // The right slot's centre sits half an image plus 2 px in from the right end, and its
            // separator lies that same distance further left.
            posX += width - itemImageOffsetX - 2;
            drawItem(g, rightSlot, posX, posY + itemImageOffsetY);
            g.setColor(0x000000);
            g.drawLine(posX - itemImageOffsetX - 2, posY, posX - itemImageOffsetX - 2, posY
                    + tileImage.getHeight());
            arrowLeftX = activeImage.getWidth() + 2 + 2;
            arrowRightX = width - activeImage.getWidth() - 2 - 2;
        }
        int visible = Math.min(visibleCount(width), items.size());

        // With nothing focused, indexOf returns -1 and the scroll offset stays as it was.
        scrollOffset = clampScroll(scrollOffset, this.indexOf(focused), width);

        // Centres the run of items, whose width is visible cells minus the trailing gap. For example,
        // 3 items of 20 px make 66 - 2 = 64; in 176 px the run starts at (176 - 64) / 2 = 56, plus
        // 10 to reach the first item's centre.
        posX = x + ((width - ((activeImage.getWidth() + 2) * visible - 2)) >> 1) + itemImageOffsetX;
        posY = y + itemImageOffsetY;

        // Draws the visible items in order from scrollOffset, one cell pitch apart.
        for (int i = scrollOffset; i < scrollOffset + visible; i++) {
            Slot item = (Slot) items.elementAt(i);
            drawItem(g, item, posX, posY);
            posX += activeImage.getWidth() + 2;
        }
        // Scroll indicators

        if (scrollOffset > 0)
            g.drawImage(Icons.getArrowLeft(), arrowLeftX, posY, Graphics.LEFT | Graphics.VCENTER);
        // The right arrow shows only when items remain after the window.
        if (items.size() - scrollOffset > visible)
            g.drawImage(Icons.getArrowRight(), arrowRightX, posY, Graphics.RIGHT | Graphics.VCENTER);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Selecting through Slot.setSelected unselects the previous focus; an index out of range makes
     * elementAt throw.
     */
    public final void select(int n) {
        ((Slot) items.elementAt(n)).setSelected(true);
    }

    public final void keyPressed(int keyCode) {
        // The soft-slot keys are checked first. With a left slot and no items, fire also reports
        // -1. Without a left slot, the left soft key acts like fire on the focused item.
        if (leftSlot != null && (keyCode == Handset.softKeyLeft || (keyCode == Handset.keyFire && items.size() == 0))) {
            notifyListener(-1);
        } else if (rightSlot != null && keyCode == Handset.softKeyRight) {
            notifyListener(-2);
        }

        else if ((keyCode == Handset.keyFire || (keyCode == Handset.softKeyLeft && leftSlot == null))
                && focused != null) {
            notifyListener(focused.getAction());
        } else {
            // Right moves focus forward and wraps from the last item to item 0.
            if (keyCode == Handset.keyRight && items.size() > 0) {
                if (focused != null) {
                    int i = items.indexOf(focused);
                    if (++i >= items.size())
                        i = 0;
                    ((Slot) items.elementAt(i)).setSelected(true);
                } else {
                    // With nothing focused, the first press selects item 0 without moving.
                    ((Slot) items.elementAt(0)).setSelected(true);
                }
            }
            // Left moves focus back and wraps from item 0 to the last item; with nothing focused
            // it selects item 0, as right does.
            if (keyCode == Handset.keyLeft && items.size() > 0) {
                if (focused != null) {
                    int i = items.indexOf(focused);
                    if (--i < 0)
                        i = items.size() - 1;
                    ((Slot) items.elementAt(i)).setSelected(true);
                } else {
                    ((Slot) items.elementAt(0)).setSelected(true);
                }
            }
        }
    }

    /**
     * Releases and repeats are ignored, so only keyPressed moves focus or reports actions.
     */
    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * An inner class, so setSelected can update the enclosing bar's focused field.
     */
    public class Slot {
        protected int imageIndex;
        protected int action;
        protected boolean selected;

        Slot(int imageIndex, int action) {
            this.imageIndex = imageIndex;
            this.action = action;
        }

        public final int getAction() {
            return action;
        }

        /**
         * Selecting a slot unselects the slot held in focused and takes its place. Unselecting the
         * focused slot clears focus. Setting the value a slot already has does nothing.
         */
        public final void setSelected(boolean b) {
            if (selected != b) {
                if (b) {
                    if (focused != null)
                        focused.selected = false;
                    focused = this;
                    selected = true;
                } else {
                    if (focused == this)
                        focused = null;
                    selected = false;
                }
            }
        }

    }

}
