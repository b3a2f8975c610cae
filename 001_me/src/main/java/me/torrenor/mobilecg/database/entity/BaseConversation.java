/*
 * Contract for conversation entries: id, name, type, group flag, swipe resource, modify time, and
 * top flag with its time.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public interface BaseConversation {
    public String getConversationId();
    public int getSwipeResource();
    public boolean isGroup();
    public String getConversationName();
    public long getModifyTime();
    public boolean isTop();
    public long getTopTime();
    public int getType();
}
