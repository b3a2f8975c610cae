/*
 * Names the changed group only by the id given at construction. The event does not carry the new
 * member list.
 */
package me.torrenor.mobilecg.events;

/**
 * A group's members changed.
 */
public class UpdateGroupMemberEvent {
    private String groupId;

    public UpdateGroupMemberEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
