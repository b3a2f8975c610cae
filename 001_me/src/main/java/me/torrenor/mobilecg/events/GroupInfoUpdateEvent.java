/*
 * Carries the changed group's id, fixed at construction, so receivers can reload only that group.
 */
package me.torrenor.mobilecg.events;

/**
 * A group's details changed.
 */
public class GroupInfoUpdateEvent {
    private String groupId;

    public GroupInfoUpdateEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
