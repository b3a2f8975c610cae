/*
 * Fixed at construction; roomId holds whatever the sender passed, which may not mean anything when
 * groupCall is false.
 */
package me.torrenor.mobilecg.events;

/**
 * A call was closed; for a group call roomId names the room.
 */
public class CallCloseEvent {
    private boolean groupCall;
    private String roomId;

    public CallCloseEvent(boolean groupCall, String roomId) {
        this.groupCall = groupCall;
        this.roomId = roomId;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    public String getRoomId() {
        return roomId;
    }
}
