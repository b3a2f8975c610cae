package me.torrenor.mobilecg.call;

/**
 * Runnable bound to one CallService; each run calls exitLineMicro_ on it, synchronously.
 */
final class CallService$$Lambda$79 implements Runnable {
    private final CallService arg$1;

    private CallService$$Lambda$79(CallService callService) {
        this.arg$1 = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$79(callService);
    }

    public void run() {
        this.arg$1.exitLineMicro_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$79(callService);
    }
}
