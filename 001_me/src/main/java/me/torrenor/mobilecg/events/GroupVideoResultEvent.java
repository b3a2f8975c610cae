/*
 * Immutable wrapper that hands one group video result to receivers; it keeps a reference to the
 * sender's object rather than a copy.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

/**
 * Fresh details of the current group video.
 */
public class GroupVideoResultEvent {
    private GroupVideoResult groupVideoResult;

    public GroupVideoResultEvent(GroupVideoResult groupVideoResult) {
        this.groupVideoResult = groupVideoResult;
    }

    public GroupVideoResult getGroupVideoResult() {
        return groupVideoResult;
    }
}
