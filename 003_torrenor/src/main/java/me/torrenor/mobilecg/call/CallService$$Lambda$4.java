/*
 * Defers one callAcceptTogether_ call so it can run later, possibly on another thread, with its
 * arguments fixed when lambdaFactory$ is called.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs callAcceptTogether_ with the value, text and data captured at construction, passed
 * in that order.
 */
final class CallService$$Lambda$4 implements Runnable {
    private final CallService callService;
    /**
     * Holds the caller's array, not a copy, so any write to it before run is seen by
     * callAcceptTogether_.
     */
    private final byte[] data;
    private final int value;
    private final String text;

    private CallService$$Lambda$4(CallService callService, int value, String text, byte[] data) {
        this.callService = callService;
        this.value = value;
        this.text = text;
        this.data = data;
    }

    private static Runnable get$Lambda(CallService callService, int value, String text, byte[] data) {
        return new CallService$$Lambda$4(callService, value, text, data);
    }

    public static Runnable lambdaFactory$(CallService callService, int value, String text, byte[] data) {
        return new CallService$$Lambda$4(callService, value, text, data);
    }

    @Override
    public void run() {
        // This call sets the argument order, whatever the field or constructor order.
        this.callService.callAcceptTogether_(this.value, this.text, this.data);
    }
}
