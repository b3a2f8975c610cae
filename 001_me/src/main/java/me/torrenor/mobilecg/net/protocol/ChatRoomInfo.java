/*
 * Room member list answer; members stays null when the server leaves the key out, so readers must
 * check before iterating.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the chat room info request: the room's members.
 */
@KeepAll
public class ChatRoomInfo extends BaseResult {
    private AudienceInfo[] members;

    public AudienceInfo[] getMembers() {
        return members;
    }

    public void setMembers(AudienceInfo[] members) {
        this.members = members;
    }
}
