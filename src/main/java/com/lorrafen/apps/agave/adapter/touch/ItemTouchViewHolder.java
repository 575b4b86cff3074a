package com.lorrafen.apps.agave.adapter.touch;

/**
 * Implemented by holders that change their look while being dragged.
 */
public interface ItemTouchViewHolder {

    /**
     * Called when the view holder is selected for dragging or swiping.
     */
    void onItemSelected();

    /**
     * Called when the view holder has been released after a drag or swipe.
     */
    void onItemClear();

}
