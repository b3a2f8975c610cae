package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService and two strings; running it passes both to
 * _lambda$startLineMicro$253.
 */
final class CallService$$Lambda$75 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final String arg$3;

    private CallService$$Lambda$75(CallService callService, String firstValue, String secondValue) {
        this.arg$1 = callService;
        this.arg$2 = firstValue;
        this.arg$3 = secondValue;
    }

    private static Runnable get$Lambda(CallService callService, String firstValue, String secondValue) {
        return new CallService$$Lambda$75(callService, firstValue, secondValue);
    }

    public void run() {
        this.arg$1.startLineMicro(this.arg$2, this.arg$3);
    }

    /**
     * Order matters: firstValue is passed as the first argument, secondValue as the second.
     */
    public static Runnable lambdaFactory$(CallService callService, String firstValue, String secondValue) {
        return new CallService$$Lambda$75(callService, firstValue, secondValue);
    }
}
