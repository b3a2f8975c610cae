/*
 * Declares group video room operations; creating a room returns a CreateGroupVideoResult and
 * accepting an actor request returns a BaseResult, while room info, role changes and broadcasts to
 * the group return nothing. getGroupVideoRoomInfo is overloaded with and without an extra id
 * string.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;

public interface IGroupVideoActions {
    public CreateGroupVideoResult createGroupVideoRoom(final String groupId, String title, String photo);

    public void getGroupVideoRoomInfo(final DuduGroup groupVideoRoom, String id);

    public void getGroupVideoRoomInfo(final DuduGroup duduGroup);

    public void changeContactRole(DuduGroup group, int isActor);

    public BaseResult acceptJoinAsActorRequest(String potentialActor, String groupId);

    public void sendMyVideoInfoToVideoGroup(String otherId, String groupId, boolean isLocal);

    public void broadcastVideoPauseToVideoGroup(String otherId, String groupId, boolean isPause);
}
