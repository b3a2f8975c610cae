/*
 * setDrag gets true while the row is being dragged and false once the drag ends; each subclass
 * decides what the row looks like in either state.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row that can be dragged by an ItemTouchHelper; it is told when a drag starts and ends so it
 * can change its look.
 */
public abstract class BaseItemTouchViewHolder extends RecyclerView.ViewHolder {

    public BaseItemTouchViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setDrag(boolean dragging);
}
