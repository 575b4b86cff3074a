/*
 * Connects ItemTouchHelper gestures to an ItemTouchCallback. Long-press drags report moves by
 * adapter position, swipes report dismissals, and the end of each gesture triggers
 * onDragCompleted. View holders that implement ItemTouchViewHolder are also told when they are
 * picked up and released, so they can change their look.
 */
package com.lorrafen.apps.agave.adapter.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragSortCallback extends ItemTouchHelper.Callback {

    private final ItemTouchCallback listener;

    public DragSortCallback(ItemTouchCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed in all four directions, which suits grids as well as lists. The
        // swipe mask passed to makeMovementFlags is zero.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move is accepted. The listener is where the
        // backing data and the adapter are updated from the source position to the target
        // position.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // On the return to idle, ItemTouchHelper passes a null holder, so only drag or swipe
        // states reach onItemSelected. The instanceof check also skips holders that give no touch
        // feedback.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super clears the view's gesture state first. Then the holder's look is restored and the
        // listener learns the gesture ended, once for each drag or swipe.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
        listener.onDragCompleted();
    }
}
