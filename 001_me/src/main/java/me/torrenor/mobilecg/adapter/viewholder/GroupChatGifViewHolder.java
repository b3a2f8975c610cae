/*
 * Stores the group through setGroup; GifViewHolder.bind then calls getPopMenuTitle, which returns
 * the group's name.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * GIF face message row of a group chat; the long-press menu is titled with the group's name.
 */
public class GroupChatGifViewHolder extends GifViewHolder implements IGroupSetter {

    /**
     * Stays null until setGroup runs; setGroup must come before bind for the title to show.
     */
    private DuduGroup group;

    public GroupChatGifViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setGroup(DuduGroup group) {
        this.group = group;
    }

    @Override
    protected String getPopMenuTitle(DuduMessage message) {
        // With no group this falls back to null, the same as GifViewHolder's own default.
        return group == null ? null : group.getGroupName();
    }
}
