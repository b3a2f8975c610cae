/*
 * The flag is fixed at construction; false means the call ended some other way.
 */
package me.torrenor.mobilecg.events;

/**
 * A call ended; fromCall is true when it ended from the wait for an incoming call.
 */
public class CallEndEvent {
    private boolean fromCall;

    public CallEndEvent(boolean fromCall) {
        this.fromCall = fromCall;
    }

    public boolean isFromCall() {
        return fromCall;
    }
}
