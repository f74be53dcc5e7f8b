package de.belvalio;

/**
 * A single entry in an ItemStrip. Stores a sprite-sheet icon index and an action id.
 * The setSelected() method is implemented in anonymous subclasses per strip context
 * to handle selection visuals, scrolling, and state bookkeeping.
 */
public abstract class ItemEntry {

    protected int iconIndex;
    /**
     * This is also cleared directly by another entry's setSelected when the selection moves.
     */
    protected boolean selected;
    protected int id;

    public abstract int getId();

    public abstract void setSelected(boolean state);
}
