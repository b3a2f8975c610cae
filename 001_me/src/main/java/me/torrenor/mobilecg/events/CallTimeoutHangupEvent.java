/*
 * Immutable holder of the reason code; the sender decides what the code values mean.
 */
package me.torrenor.mobilecg.events;

/**
 * A call was hung up while waiting for the callee; action is the reason.
 */
public class CallTimeoutHangupEvent {
    private int action;

    public CallTimeoutHangupEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
