package de.belvalio;

import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal scrollable item strip with optional fixed left/right entries.
 * Items are displayed in a scrollable middle section while the leftmost and
 * rightmost entries remain fixed. Scroll indicator arrows appear when the
 * items do not fit into the visible area. Each item shows an icon from a sprite
 * sheet and reacts to key navigation.
 */
public final class ItemStrip implements KeyHandler {

    // Resources set at construction and not reloaded during the lifetime of the strip
    protected Image barImage;
    protected Image normalItemImage;
    protected Image selectedItemImage;
    protected Image iconSheet;
    protected int iconCount;

    // Variables for the items and their current logical state
    protected Vector items; // Vector of ItemEntry
    protected ItemEntry leftItem;
    protected ItemEntry rightItem;
    /**
     * At most one entry has its selected flag set, because setSelected clears the previous holder
     * before taking over.
     */
    protected ItemEntry selectedItem; // pointer to an element from the above list

    ItemListener listener;

    // Layout values set by paint() and the current scroll position of the items.
    private int viewX;
    private int viewWidth;
    /**
     * This is how many pixels the middle items are shifted left. paint() draws the left arrow
     * while it is above zero and the right arrow while it is below getMaxScroll().
     */
    private int scrollOffset;

    // ============================================================
    // Constructor
    // ============================================================

    public ItemStrip(Image barImage, Image normalItemImage, Image selectedItemImage, Image iconSheet, int iconCount) {
        this.barImage = barImage;
        this.normalItemImage = normalItemImage;
        this.selectedItemImage = selectedItemImage;
        this.iconSheet = iconSheet;
        this.iconCount = iconCount;
        items = new Vector();
        leftItem = null;
        rightItem = null;
        selectedItem = null;
        listener = null;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    private void notifyListener(int id) {
        if (listener != null) {
            listener.onItemAction(id);
        }
    }

    public final int getBarHeight() {
        return barImage.getHeight();
    }

    // ============================================================
    // Administration of items
    // ============================================================

    public final void clear() {
        reset(false);
    }

    public final void reset(boolean keepSides) {
        // The selection and scroll position are always dropped, because they may refer to removed
        // items. The side entries are kept only on request.
        selectedItem = null;
        scrollOffset = 0;
        items.removeAllElements();
        if (keepSides == false) {
            leftItem = null;
            rightItem = null;
        }
    }

    /**
     * Add a new item at the end of the list.
     *
     * @param index  - index of icon for this entry, -1 adds nothing
     * @param itemId - action ID attached to this entry, becomes fetchable later on
     */
    public final void addItem(final int index, final int itemId) {
        if (index != -1) {
            items.addElement(new ItemEntry() {
                {
                    iconIndex = index;
                    id = itemId;
                }

                @Override
                public final int getId() {
                    return id;
                }

                // Add or remove selection
                @Override
                public final void setSelected(boolean state) {
                    if (selected != state) {
                        if (state) {
                            if (selectedItem != null) {
                                // The old entry's flag is written directly rather than through
                                // setSelected, so deselecting neither recurses nor scrolls.
                                selectedItem.selected = false;
                            }
                            selectedItem = this;
                            selected = true;
                            int position = indexOf(this);
                            if (position >= 0) {
                                int w = selectedItemImage.getWidth();
                                int spacer = 2;
                                int step = w + spacer;
                                // Example: a 30-pixel image gives a 32-pixel step, so entry 5
                                // starts at 160. With a visible width of 100 and offset 0, the
                                // offset becomes 92 and the entry ends at the right edge. With
                                // offset 200 it becomes 160 and the entry starts at the left edge.
                                int start = position * step;
                                // scroll just far enough to bring this entry into view
                                scrollOffset = Math.min(Math.max(scrollOffset, start + step - getVisibleWidth()), start);
                            }
                        } else {
                            if (selectedItem == this) {
                                selectedItem = null;
                            }
                            selected = false;
                        }
                    }
                }
            });
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    public final int indexOf(ItemEntry ie) {
        return items.indexOf(ie);
    }

    public final ItemEntry getItem(int index) {
        return (ItemEntry) items.elementAt(index);
    }

    public final ItemEntry getSelected() {
        return selectedItem;
    }

    /**
     * Sets the fixed entry on the left side that is not part of the scrollable
     * middle items; -1 removes it. It is activated with the left soft key.
     */
    public final void setLeftItem(final int index) {
        leftItem = (index != -1) ? (new ItemEntry() {
            {
                iconIndex = index;
                // Fixed id -1 matches what keyPressed reports for the left soft key.
                id = -1;
            }

            @Override
            public final int getId() {
                return id;
            }

            @Override
            public final void setSelected(boolean state) {
                if (selected != state) {
                    if (state == true) {
                        if (selectedItem != null) {
                            selectedItem.selected = false;
                        }
                        selectedItem = this;
                        selected = true;
                        // This entry is never added to items, so position is -1 and selecting it leaves
                        // the scroll position unchanged.
                        int position = indexOf(this);
                        if (position >= 0) {
                            int w = selectedItemImage.getWidth();
                            int spacer = 2;
                            int step = w + spacer;
                            int start = position * step;
                            scrollOffset = Math.min(Math.max(scrollOffset, start + step - getVisibleWidth()), start);
                        }
                    } else {
                        if (selectedItem == this) {
                            selectedItem = null;
                        }
                        selected = false;
                    }
                }
            }
        }) : null;
    }

    public final ItemEntry getLeftItem() {
        return leftItem;
    }

    /**
     * Sets the fixed entry on the right side that is not part of the scrollable
     * middle items; -1 removes it. It is activated with the right soft key.
     */
    public final void setRightItem(final int index) {
        rightItem = (index != -1) ? (new ItemEntry() {
            {
                iconIndex = index;
                // Fixed id -2 matches what keyPressed reports for the right soft key.
                id = -2;
            }

            @Override
            public final int getId() {
                return id;
            }

            @Override
            public final void setSelected(boolean state) {
                if (selected != state) {
                    if (state) {
                        if (selectedItem != null) {
                            selectedItem.selected = false;
                        }
                        selectedItem = this;
                        selected = true;
                        // This is always -1 for the same reason as the left entry.
                        int position = indexOf(this);
                        if (position >= 0) {
                            int w = selectedItemImage.getWidth();
                            int spacer = 2;
                            int step = w + spacer;
                            int start = position * step;
                            scrollOffset = Math.min(Math.max(scrollOffset, start + step - getVisibleWidth()), start);
                        }
                    } else {
                        if (selectedItem == this) {
                            selectedItem = null;
                        }
                        selected = false;
                    }
                }
            }
        }) : null;
    }

    // ============================================================
    // GUI drawing
    // ============================================================

    private void drawItem(final Graphics g, final ItemEntry ie, final int sx, final int sy) {
        if (ie != null) {
            // Side entries are always drawn with the highlighted frame.
            boolean isSelected = ie.selected || ie == leftItem || ie == rightItem;
            Image img = isSelected ? selectedItemImage : normalItemImage;
            g.drawImage(img, sx, sy, Graphics.VCENTER | Graphics.HCENTER);
            if (ie.iconIndex != -1) {
                // The sheet is cut into iconCount equal columns, so iconCount must be positive.
                // Example: a 160-pixel sheet with 8 icons gives 20-pixel cells, and icon 3 starts
                // at x 60.
                int w = iconSheet.getWidth() / iconCount;
                int sx2 = ie.iconIndex * w;
                int sy2 = 0;
                int dh = iconSheet.getHeight();
                ImageTools.drawRegion(g, iconSheet, sx2, sy2, w, dh, sx, sy, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    private int getContentWidth() {
        int imgW = selectedItemImage.getWidth();
        int spacer = 2;
        int step = imgW + spacer;
        int count = getItemCount();
        // There is no spacer after the last item. Example: three 30-pixel images give 3*32-2 = 94,
        // and an empty strip gives -2.
        return step * count - spacer;
    }

    private int getVisibleWidth() {
        return getViewRight() - getViewLeft();
    }

    private int getMaxScroll() {
        // This is negative when everything fits, which also hides the right arrow.
        return getContentWidth() - getVisibleWidth();
    }

    private boolean hasSideItems() {
        return leftItem != null || rightItem != null;
    }

    private boolean hasOverflow() {
        // This is measured without the arrow bands, because getViewLeft and getViewRight call this
        // method and would otherwise recurse.
        int visibleW = getRightEdge() + 1 - getLeftBound();
        int contentW = getContentWidth();
        return visibleW < contentW;
    }

    private int getCenterOffset() {
        int visible = getVisibleWidth();
        int content = getContentWidth();
        // Half the unused space, rounded up, centers short content; it is zero once content is
        // wider. Example: visible 100 and content 94 give 7/2 = 3.
        int diff = visible - content + 1;
        return Math.max(0, (diff) / 2);
    }

    private int getLeftEdge() {
        int res = viewX;
        // Either side entry reserves both side slots, so the middle stays symmetric.
        if (hasSideItems()) {
            // The slot is one selected-image width plus 4 pixels, and the separator line is drawn
            // at this x.
            res += selectedItemImage.getWidth() + 4;
        }
        return res;
    }

    private int getLeftBound() {
        int x = getLeftEdge();
        if (hasSideItems()) {
            // This skips the one-pixel separator line.
            x += 1;
        }
        return x;
    }

    private int getViewLeft() {
        int leftBand = getLeftBound();
        if (hasOverflow()) {
            // This reserves room for the left arrow plus 4 pixels of padding.
            leftBand += ArrowIcons.getLeftArrow().getWidth() + 4;
        }
        return leftBand;
    }

    private int getClipLeft() {
        return getViewLeft() + getCenterOffset();
    }

    private int getClipRight() {
        return getViewRight() - getCenterOffset();
    }

    private int getViewRight() {
        int rightBand = getRightEdge();
        if (hasOverflow()) {
            rightBand -= ArrowIcons.getRightArrow().getWidth() + 4;
        }
        return rightBand;
    }

    private int getRightEdge() {
        int x = getRightInset();
        if (hasSideItems()) {
            // This stays one pixel inside the right separator line.
            x -= 1;
        }
        return x;
    }

    private int getRightInset() {
        int x = getRightmost();
        if (hasSideItems()) {
            x -= selectedItemImage.getWidth() + 4;
        }
        return x;
    }

    private int getRightmost() {
        return viewX + viewWidth;
    }

    /**
     * Paints the item strip within the given horizontal bounds.
     * The left and right border items stay fixed while the center section scrolls.
     * Scroll indicator arrows are drawn when content overflows.
     */
    public final void paint(Graphics g, int itemsX, int itemsY, int itemsWidth) {
        // These are stored before any layout helper runs, since all helpers derive from these two
        // values.
        viewX = itemsX;
        viewWidth = itemsWidth;
        // The caller's clip is saved and restored at the end, because clipRect only narrows it.
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        g.clipRect(viewX, itemsY, viewWidth, barImage.getHeight());
        int drawX = itemsX;
        // Bar tiles repeat until the width is covered, and the clip cuts the last one.
        while (drawX < itemsX + itemsWidth) {
            g.drawImage(barImage, drawX, itemsY, Graphics.TOP | Graphics.LEFT);
            drawX += barImage.getWidth();
        }
        int halfStep = selectedItemImage.getWidth() >> 1;
        int centerY = barImage.getHeight() >> 1;
        if (leftItem != null) {
            drawItem(g, leftItem, viewX + halfStep + 2, itemsY + centerY);
            g.setColor(0); // separator line between border and items
            g.drawLine(getLeftEdge(), itemsY, getLeftEdge(), itemsY + barImage.getHeight());
        }
        if (rightItem != null) {
            drawItem(g, rightItem, getRightmost() - halfStep - 2, itemsY + centerY);
            g.setColor(0); // separator line between borders and items
            g.drawLine(getRightInset(), itemsY, getRightInset(), itemsY + barImage.getHeight());
        }
        if (scrollOffset > 0) {
            g.drawImage(ArrowIcons.getLeftArrow(), getLeftBound() + 2, itemsY + centerY, Graphics.LEFT | Graphics.VCENTER);
        }
        if (scrollOffset < getMaxScroll()) {
            g.drawImage(ArrowIcons.getRightArrow(), getRightEdge() - 2, itemsY + centerY, Graphics.RIGHT | Graphics.VCENTER);
        }
        int clipX = getClipLeft();
        int clipY = g.getClipY();
        int clipW = getClipRight() - clipX;
        int clipH = g.getClipHeight();
        // This intersects with the bar clip, so middle items never spill over the arrows or side
        // entries.
        g.clipRect(clipX, clipY, clipW, clipH);
        // The first item's center sits half an image right of the clip edge, shifted left by the
        // scroll offset.
        int startX = clipX + (halfStep - scrollOffset);
        for (int ii = 0; ii < items.size(); ii++) {
            drawItem(g, (ItemEntry) items.elementAt(ii), startX, itemsY + centerY);
            startX += selectedItemImage.getWidth() + 2;
        }
        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Marks an item as selected programmatically (as opposed to via keyboard).
     * getSelected() then returns this ItemEntry.
     */
    public final void select(int index) {
        // This throws for an index outside the middle items; side entries cannot be selected this
        // way.
        ItemEntry ie = (ItemEntry) items.elementAt(index);
        ie.setSelected(true);
    }

    // ============================================================
    // KeyHandler (navigation)
    // ============================================================

    /**
     * Handles key presses for navigating left/right, selecting items, and
     * triggering actions on the edge entries. Scrolls the strip as needed
     * to keep the selected item visible.
     */
    public final void keyPressed(int keyCode) {
        // && binds tighter than ||, so fire reaches the left entry only when the strip is empty,
        // while the left soft key always does. This check comes first, so with a left entry the
        // soft key never activates the selection.
        if (leftItem != null && (keyCode == Handset.softLeftKey || keyCode == Handset.fireKey && items.size() == 0)) {
            notifyListener(-1);
        } else if (rightItem != null && keyCode == Handset.softRightKey) {
            notifyListener(-2);
        } else if ((keyCode == Handset.fireKey || keyCode == Handset.softLeftKey && leftItem == null) && selectedItem != null) {
            // Without a left item, the left soft key also activates
            // the selected entry
            notifyListener(selectedItem.getId());
        } else {
            if (keyCode == Handset.rightKey) {
                if (items.size() > 0) {
                    if (selectedItem != null) {
                        // The arrow keys wrap around at both ends.
                        int index = items.indexOf(selectedItem);
                        if (++index >= items.size()) {
                            index = 0;
                        }
                        ((ItemEntry) items.elementAt(index)).setSelected(true);
                    } else {
                        ((ItemEntry) items.elementAt(0)).setSelected(true);
                    }
                }
            }
            if (keyCode == Handset.leftKey) {
                if (items.size() > 0) {
                    if (selectedItem != null) {
                        int index = items.indexOf(selectedItem);
                        if (--index < 0) {
                            index = items.size() - 1;
                        }
                        ((ItemEntry) items.elementAt(index)).setSelected(true);
                    } else {
                        ((ItemEntry) items.elementAt(0)).setSelected(true);
                    }
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased() {
    }
}
