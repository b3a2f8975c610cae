/*
 * Both methods pass the touched View along with the position, so a handler can tell which child
 * was used.
 */
package me.torrenor.mobilecg.listener;

import android.view.View;

/**
 * Click and long click on a view inside a list item, with the item's position.
 */
public interface ItemViewListener {
    void onClick(int position, View view);

    void onLongClick(int position, View view);
}
