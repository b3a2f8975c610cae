/*
 * Defers hangup_ as a Runnable, with its int and String arguments fixed when lambdaFactory$ is
 * called.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs hangup_ with the value and text captured at construction.
 */
final class CallService$$Lambda$6 implements Runnable {
    private final CallService callService;
    private final int value;
    private final String text;

    private CallService$$Lambda$6(CallService callService, int value, String text) {
        this.callService = callService;
        this.value = value;
        this.text = text;
    }

    private static Runnable get$Lambda(CallService callService, int value, String text) {
        return new CallService$$Lambda$6(callService, value, text);
    }

    public static Runnable lambdaFactory$(CallService callService, int value, String text) {
        return new CallService$$Lambda$6(callService, value, text);
    }

    @Override
    public void run() {
        // The int is passed before the String, the same order the factory takes them in; the
        // String goes through unchanged, null included.
        this.callService.hangup_(this.value, this.text);
    }
}
