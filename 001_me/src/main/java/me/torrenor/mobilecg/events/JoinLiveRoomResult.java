/*
 * A single success flag fixed at construction; a failure carries no error detail.
 */
package me.torrenor.mobilecg.events;

/**
 * Whether joining a live room worked.
 */
public class JoinLiveRoomResult {
    private boolean success;

    public JoinLiveRoomResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
