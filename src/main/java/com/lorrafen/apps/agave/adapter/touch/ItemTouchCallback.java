package com.lorrafen.apps.agave.adapter.touch;

/**
 * Receives events from DragSortCallback. Positions are adapter positions and can be
 * RecyclerView.NO_POSITION while a layout is pending.
 */
public interface ItemTouchCallback {

    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     */
    void onItemMoved(int fromPosition, int toPosition);

    /**
     * Called when an item drag operation has completed.
     */
    void onDragCompleted();

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param position The position of the item dismissed.
     */
    void onItemDismissed(int position);
}
