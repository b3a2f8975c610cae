/*
 * Carries the dismissed group's id, fixed at construction, for receivers to match.
 */
package me.torrenor.mobilecg.events;

/**
 * A group was dismissed.
 */
public class GroupDismissEvent {
    private String groupId;

    public GroupDismissEvent(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
