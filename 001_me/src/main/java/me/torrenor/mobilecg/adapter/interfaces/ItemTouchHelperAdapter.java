package me.torrenor.mobilecg.adapter.interfaces;

/**
 * Receives move and dismiss events for the items of a list.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been moved from one position to another.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The new position of the moved item.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed.
     */
    void onItemDismiss(int position);

}
