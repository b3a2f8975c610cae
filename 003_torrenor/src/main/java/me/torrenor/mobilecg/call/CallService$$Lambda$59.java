/*
 * Defers watchGroupVideo_ as a Runnable, with its String and int arguments fixed when
 * lambdaFactory$ is called.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs watchGroupVideo_ with the text and value captured at construction.
 */
final class CallService$$Lambda$59 implements Runnable {
    private final CallService callService;
    private final String text;
    private final int value;

    private CallService$$Lambda$59(CallService callService, String text, int value) {
        this.callService = callService;
        this.text = text;
        this.value = value;
    }

    private static Runnable get$Lambda(CallService callService, String text, int value) {
        return new CallService$$Lambda$59(callService, text, value);
    }

    public static Runnable lambdaFactory$(CallService callService, String text, int value) {
        return new CallService$$Lambda$59(callService, text, value);
    }

    @Override
    public void run() {
        // Both values are final, so every run passes the same text and value, text first.
        this.callService.watchGroupVideo_(this.text, this.value);
    }
}
