/*
 * Immutable wrapper that passes the approval's group video result on unchanged, so receivers read
 * the approved session's data from it.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

/**
 * A request to join a group video as an actor was approved.
 */
public class GroupVideoActorApprovedEvent {
    private GroupVideoResult groupVideoResult;

    public GroupVideoActorApprovedEvent(GroupVideoResult groupVideoResult) {
        this.groupVideoResult = groupVideoResult;
    }

    public GroupVideoResult getGroupVideoResult() {
        return groupVideoResult;
    }
}
