/*
 * Defers recoverData_ with an int and a String fixed when lambdaFactory$ is called, so the call
 * can be handed to any Runnable executor.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs recoverData_ with the value and text fixed at construction.
 */
final class CallService$$Lambda$5 implements Runnable {
    private final CallService callService;
    private final int value;
    private final String text;

    private CallService$$Lambda$5(CallService callService, int value, String text) {
        this.callService = callService;
        this.value = value;
        this.text = text;
    }

    private static Runnable get$Lambda(CallService callService, int value, String text) {
        return new CallService$$Lambda$5(callService, value, text);
    }

    public static Runnable lambdaFactory$(CallService callService, int value, String text) {
        return new CallService$$Lambda$5(callService, value, text);
    }

    @Override
    public void run() {
        // Every run repeats the call with the same two values, int first.
        this.callService.recoverData_(this.value, this.text);
    }
}
