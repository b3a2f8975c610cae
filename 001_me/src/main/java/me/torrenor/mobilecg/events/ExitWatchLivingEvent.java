/*
 * Names the room that was left, fixed at construction, so receivers can tell which show ended.
 */
package me.torrenor.mobilecg.events;

/**
 * The user stopped watching a live show.
 */
public class ExitWatchLivingEvent {
    private String roomId;

    public ExitWatchLivingEvent(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }
}
