package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, a string and an int; running it passes them to
 * _lambda$getOutOneLinePlayer$256.
 */
final class CallService$$Lambda$80 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final int arg$3;

    private CallService$$Lambda$80(CallService callService, String value, int number) {
        this.arg$1 = callService;
        this.arg$2 = value;
        this.arg$3 = number;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number) {
        return new CallService$$Lambda$80(callService, value, number);
    }

    public void run() {
        this.arg$1.getOutOneLinePlayer(this.arg$2, this.arg$3);
    }

    /**
     * Order is string then int, the reverse of the peerAckCall and peerOffline tasks.
     */
    public static Runnable lambdaFactory$(CallService callService, String value, int number) {
        return new CallService$$Lambda$80(callService, value, number);
    }
}
