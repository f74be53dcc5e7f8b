package de.belvalio;

/**
 * Callback interface for ItemStrip actions, invoked when the user presses
 * fire on the selected entry or activates a soft key on the left or right
 * fixed entry.
 */
public interface ItemListener {

    /**
     * The id is -1 for the left fixed entry, -2 for the right, and otherwise the middle item's id.
     */
    public void onItemAction(int id);
}
