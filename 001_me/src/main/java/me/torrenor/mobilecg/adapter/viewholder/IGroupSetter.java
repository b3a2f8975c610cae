/*
 * Shared by group rows with different bases, so one call can hand the group to any of them.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import me.torrenor.mobilecg.database.entity.DuduGroup;

/**
 * A group chat row that is handed the group of the conversation before it binds.
 */
public interface IGroupSetter {

    void setGroup(DuduGroup group);
}
