/*
 * Callback pair the chat adapter uses for host-defined rows: getViewType picks a type for a
 * message, and createViewHolder builds the holder for that type.
 */
package me.torrenor.mobilecg.sdk;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Set by a host that shows its own rows in the chat list. Messages of type "user_defined" ask it
 * for a view type (the host's types must be above 100), and the chat adapter asks it for the
 * holders of those types.
 */
public interface ChatViewHolderHandler {

    /**
     * @param msgType the "msgType" of the message's raw JSON
     * @return a view type above 100
     */
    int getViewType(DuduMessage message, int msgType, boolean isMine);

    /**
     * Receives a view type returned by getViewType; the holder should implement ChatViewHolder so
     * the adapter can bind it.
     */
    RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    /**
     * A holder the chat adapter binds by handing it the message of its row.
     */
    interface ChatViewHolder {
        void bind(DuduMessage message);
    }
}
