package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, an int and a string; running it passes them to
 * _lambda$peerAckCall$217.
 */
final class CallService$$Lambda$8 implements Runnable {
    private final CallService arg$1;
    private final int arg$2;
    private final String arg$3;

    private CallService$$Lambda$8(CallService callService, int number, String value) {
        this.arg$1 = callService;
        this.arg$2 = number;
        this.arg$3 = value;
    }

    private static Runnable get$Lambda(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }

    public void run() {
        this.arg$1.peerAckCall_(this.arg$2, this.arg$3);
    }

    /**
     * The int and string are fixed at creation; later changes elsewhere do not reach this task.
     */
    public static Runnable lambdaFactory$(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }
}
