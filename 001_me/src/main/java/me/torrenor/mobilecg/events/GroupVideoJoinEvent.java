/*
 * Immutable triple of a raw result code, the group video result and the action type, all stored as
 * given. Neither int is checked, and videoResult is whatever the sender passed, including null.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

/**
 * The result of joining a group video.
 */
public class GroupVideoJoinEvent {
    private int result;
    private GroupVideoResult videoResult;
    private int actionType;

    public GroupVideoJoinEvent(int result, GroupVideoResult videoResult, int actionType) {
        this.result = result;
        this.videoResult = videoResult;
        this.actionType = actionType;
    }

    public int getResult() {
        return result;
    }

    public GroupVideoResult getVideoResult() {
        return videoResult;
    }

    public int getActionType() {
        return actionType;
    }
}
