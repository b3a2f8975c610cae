/*
 * Immutable holder of three strings passed through unchecked; mode is a free string, so senders
 * and receivers must agree on its values.
 */
package me.torrenor.mobilecg.events;

/**
 * The user asks to call someone: the callee, the extra data sent with the call and the call mode.
 */
public class CallEventInfo {
    private String from;
    private String extra;
    private String mode;

    public CallEventInfo(String from, String extra, String mode) {
        this.from = from;
        this.extra = extra;
        this.mode = mode;
    }

    public String getFrom() {
        return from;
    }

    public String getExtra() {
        return extra;
    }

    public String getMode() {
        return mode;
    }
}
