package me.torrenor.mobilecg.call;

/**
 * Defers _lambda$getOutOneLinePlayer$46 with a string and an int fixed at creation.
 */
final class CallService$$Lambda$81 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final int arg$3;

    /**
     * The int is captured by value, so later changes at the call site do not reach run().
     */
    private CallService$$Lambda$81(CallService callService, String value, int number) {
        this.arg$1 = callService;
        this.arg$2 = value;
        this.arg$3 = number;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number) {
        return new CallService$$Lambda$81(callService, value, number);
    }

    @Override
    public void run() {
        this.arg$1.getOutOneLinePlayer(this.arg$2, this.arg$3);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, int number) {
        return new CallService$$Lambda$81(callService, value, number);
    }
}
