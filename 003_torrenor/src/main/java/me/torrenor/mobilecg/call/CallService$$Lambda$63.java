/*
 * Defers liveVideoHangup_ with a String and a byte array, so the call can be queued as a Runnable.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs liveVideoHangup_ with the text and data captured at construction.
 */
final class CallService$$Lambda$63 implements Runnable {
    private final CallService callService;
    /**
     * Keeps the caller's array rather than a copy, so writes to it before run are seen by
     * liveVideoHangup_.
     */
    private final byte[] data;
    private final String text;

    private CallService$$Lambda$63(CallService callService, String text, byte[] data) {
        this.callService = callService;
        this.text = text;
        this.data = data;
    }

    private static Runnable get$Lambda(CallService callService, String text, byte[] data) {
        return new CallService$$Lambda$63(callService, text, data);
    }

    public static Runnable lambdaFactory$(CallService callService, String text, byte[] data) {
        return new CallService$$Lambda$63(callService, text, data);
    }

    @Override
    public void run() {
        this.callService.liveVideoHangup_(this.text, this.data);
    }
}
