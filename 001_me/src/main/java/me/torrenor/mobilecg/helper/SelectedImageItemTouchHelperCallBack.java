/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter. Long-press drags move
 * items and swipes dismiss them, and each is passed on as adapter positions. getMovementFlags
 * marks BaseItemTouchViewHolder items as dragging, and clearView clears that mark when the
 * interaction ends.
 */
package me.torrenor.mobilecg.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import me.torrenor.mobilecg.adapter.interfaces.ItemTouchHelperAdapter;
import me.torrenor.mobilecg.adapter.viewholder.BaseItemTouchViewHolder;
import me.torrenor.mobilecg.util.Utils;

public class SelectedImageItemTouchHelperCallBack extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SelectedImageItemTouchHelperCallBack(ItemTouchHelperAdapter mAdapter) {
        this.mAdapter = mAdapter;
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
        // Dragging is horizontal, where START and END follow layout direction, and swiping is
        // vertical.
        final int dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // The drag mark is set whenever the helper asks for movement flags, and it is reset only
        // in clearView.
        if (viewHolder instanceof BaseItemTouchViewHolder)
            ((BaseItemTouchViewHolder) viewHolder).setDrag(true);
        Utils.debugFormat("ItemTouchHelperCallBack %s", "getMovementFlags");
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        Utils.debugFormat("ItemTouchHelperCallBack %s", "onMove");
        // Returning true tells ItemTouchHelper the move was applied. The adapter receives the from
        // and to positions and has to reorder its data to match.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Utils.debugFormat("ItemTouchHelperCallBack %s", "onMove");
        // The swipe direction is ignored, so a swipe up or down both dismiss the item.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof BaseItemTouchViewHolder)
            ((BaseItemTouchViewHolder) viewHolder).setDrag(false);
        // The super call restores the view's default state after the drag or swipe.
        super.clearView(recyclerView, viewHolder);
    }
}
