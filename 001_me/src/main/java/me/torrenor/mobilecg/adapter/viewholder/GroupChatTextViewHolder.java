/*
 * Keeps the group passed through IGroupSetter and gives its name as the long-press menu title
 * whenever the parent text row asks for it.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Text message row of a group chat; the long-press menu is titled with the group's name.
 */
public class GroupChatTextViewHolder extends TextViewHolder implements IGroupSetter {

    /**
     * Stays null until setGroup is called.
     */
    private DuduGroup group;

    public GroupChatTextViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setGroup(DuduGroup group) {
        this.group = group;
    }

    @Override
    protected String getPopMenuTitle(DuduMessage message) {
        // A null group gives a null title instead of throwing.
        return group == null ? null : group.getGroupName();
    }
}
