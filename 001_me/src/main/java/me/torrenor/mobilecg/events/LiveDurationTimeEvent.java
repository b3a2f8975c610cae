/*
 * Carries three values fixed at construction and read back through getters. Nothing here checks or
 * converts them, so the unit of startTime and the meaning of timeOut are whatever the poster
 * passes.
 */
package me.torrenor.mobilecg.events;

/**
 * Timing of the live call: startTime, a time-out, and whether it is peer to peer.
 */
public class LiveDurationTimeEvent {
    private long startTime;
    private int timeOut;
    private boolean p2p;

    public LiveDurationTimeEvent(long startTime, int timeOut, boolean p2p) {
        this.startTime = startTime;
        this.timeOut = timeOut;
        this.p2p = p2p;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public boolean isP2p() {
        return p2p;
    }
}
