/*
 * Pairs an int status with the action string it answers. Both are set in the constructor and
 * returned unchanged.
 */
package me.torrenor.mobilecg.events;

/**
 * The answer to a request sent during a call.
 */
public class SendResponseEvent {
    private int status;
    private String action;

    public SendResponseEvent(int status, String action) {
        this.status = status;
        this.action = action;
    }

    public int getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }
}
