package me.torrenor.mobilecg.call;

/**
 * Defers _lambda$peerAckCall$6 with an int and a string fixed at creation.
 */
final class CallService$$Lambda$8 implements Runnable {
    private final CallService arg$1;
    private final int arg$2;
    private final String arg$3;

    /**
     * The int is captured by value, so later changes at the call site do not reach run().
     */
    private CallService$$Lambda$8(CallService callService, int number, String value) {
        this.arg$1 = callService;
        this.arg$2 = number;
        this.arg$3 = value;
    }

    private static Runnable get$Lambda(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }

    @Override
    public void run() {
        this.arg$1._lambda$peerAckCall$6(this.arg$2, this.arg$3);
    }

    public static Runnable lambdaFactory$(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }
}
