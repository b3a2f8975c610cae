/*
 * The status code is fixed at construction, and the sender decides what it means.
 */
package me.torrenor.mobilecg.events;

/**
 * The live video is to be closed, with the status that closed it.
 */
public class CloseLiveVideoEvent {
    private int status;

    public CloseLiveVideoEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
