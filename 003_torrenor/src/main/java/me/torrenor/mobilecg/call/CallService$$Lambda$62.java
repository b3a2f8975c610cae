/*
 * Defers startLiveCallOverTime_ with one String captured when lambdaFactory$ is called, so it can
 * be posted as a Runnable.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs startLiveCallOverTime_ with the text captured at construction.
 */
final class CallService$$Lambda$62 implements Runnable {
    private final CallService callService;
    private final String text;

    private CallService$$Lambda$62(CallService callService, String text) {
        this.callService = callService;
        this.text = text;
    }

    private static Runnable get$Lambda(CallService callService, String text) {
        return new CallService$$Lambda$62(callService, text);
    }

    public static Runnable lambdaFactory$(CallService callService, String text) {
        return new CallService$$Lambda$62(callService, text);
    }

    @Override
    public void run() {
        // The String is passed as given, null included, and every run uses the same value.
        this.callService.startLiveCallOverTime_(this.text);
    }
}
