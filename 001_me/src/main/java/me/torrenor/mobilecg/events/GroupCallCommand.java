/*
 * Immutable bundle of a raw command number, the group id and the parsed result, all stored as the
 * sender passed them. The command number is not checked, so receivers must cope with values they
 * do not know.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

/**
 * A group video command arrived from the server for a group.
 */
public class GroupCallCommand {
    private int commandType;
    private String groupId;
    private GroupVideoResult result;

    public GroupCallCommand(int commandType, String groupId, GroupVideoResult result) {
        this.commandType = commandType;
        this.groupId = groupId;
        this.result = result;
    }

    public int getCommandType() {
        return commandType;
    }

    public String getGroupId() {
        return groupId;
    }

    public GroupVideoResult getResult() {
        return result;
    }
}
