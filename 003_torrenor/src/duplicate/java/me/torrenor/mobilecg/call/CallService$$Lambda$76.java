package me.torrenor.mobilecg.call;

/**
 * Defers _lambda$startLineMicro$43 with two captured strings.
 */
final class CallService$$Lambda$76 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final String arg$3;

    /**
     * The strings are passed in constructor order; swapping value and value2 at the factory call
     * swaps them for the callee too.
     */
    private CallService$$Lambda$76(CallService callService, String value, String value2) {
        this.arg$1 = callService;
        this.arg$2 = value;
        this.arg$3 = value2;
    }

    private static Runnable get$Lambda(CallService callService, String value, String value2) {
        return new CallService$$Lambda$76(callService, value, value2);
    }

    @Override
    public void run() {
        this.arg$1._lambda$startLineMicro$43(this.arg$2, this.arg$3);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, String value2) {
        return new CallService$$Lambda$76(callService, value, value2);
    }
}
