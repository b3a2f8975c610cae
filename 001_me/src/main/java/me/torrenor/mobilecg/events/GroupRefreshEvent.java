/*
 * Carries the id of the group to redraw, fixed at construction.
 */
package me.torrenor.mobilecg.events;

/**
 * A group is to be shown again.
 */
public class GroupRefreshEvent {
    private String groupId;

    public GroupRefreshEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
