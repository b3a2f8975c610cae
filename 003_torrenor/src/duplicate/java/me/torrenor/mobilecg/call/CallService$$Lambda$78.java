package me.torrenor.mobilecg.call;

/**
 * Defers _lambda$hangupOnLine$45 with a string, an int and a string captured at creation.
 */
final class CallService$$Lambda$78 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final int arg$3;
    private final String arg$4;

    /**
     * Order is string, int, string and reaches the callee unchanged; the int is copied by value
     * here.
     */
    private CallService$$Lambda$78(CallService callService, String value, int number, String value2) {
        this.arg$1 = callService;
        this.arg$2 = value;
        this.arg$3 = number;
        this.arg$4 = value2;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number, String value2) {
        return new CallService$$Lambda$78(callService, value, number, value2);
    }

    @Override
    public void run() {
        this.arg$1._lambda$hangupOnLine$45(this.arg$2, this.arg$3, this.arg$4);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, int number, String value2) {
        return new CallService$$Lambda$78(callService, value, number, value2);
    }
}
