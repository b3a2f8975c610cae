/*
 * Carries one user's application to act in a group video, holding apply time, user, group, room
 * and an integer role, filled through chained setters that each return this.
 */
package me.torrenor.mobilecg.events;

public class GroupVideoActorApplyEvent {

    private long applyTime;
    private String userId;
    /**
     * Named GroupId, capitalised unlike its siblings; setGroupId can assign it without this
     * because the parameter name differs in case.
     */
    private String GroupId;
    private String roomId;
    /**
     * An opaque int; nothing here checks its range.
     */
    private int role;

    public long getApplyTime() {
        return applyTime;
    }

    public GroupVideoActorApplyEvent setApplyTime(long applyTime) {
        this.applyTime = applyTime;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public GroupVideoActorApplyEvent setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getGroupId() {
        return GroupId;
    }

    public GroupVideoActorApplyEvent setGroupId(String groupId) {
        GroupId = groupId;
        return this;
    }

    public String getRoomId() {
        return roomId;
    }

    public GroupVideoActorApplyEvent setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    public int getRole() {
        return role;
    }

    public GroupVideoActorApplyEvent setRole(int role) {
        this.role = role;
        return this;
    }

    /**
     * Prints every field, with unset strings shown as null, which suits log output.
     */
    @Override
    public String toString() {
        return "GroupVideoActorApplyEvent{" +
                "applyTime=" + applyTime +
                ", userId='" + userId + '\'' +
                ", GroupId='" + GroupId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", role=" + role +
                '}';
    }
}
