package me.torrenor.mobilecg.call;

/**
 * Carries four values for _lambda$missVideoCall$5 and passes them in the same order when run.
 */
final class CallService$$Lambda$7 implements Runnable {
    private final CallService arg$1;
    private final int arg$2;
    private final String arg$3;
    private final byte[] arg$4;
    private final String arg$5;

    private CallService$$Lambda$7(CallService callService, int number, String value, byte[] data, String value2) {
        this.arg$1 = callService;
        this.arg$2 = number;
        this.arg$3 = value;
        // The array reference is stored as given, so writes to it before run() reach the callee.
        this.arg$4 = data;
        this.arg$5 = value2;
    }

    private static Runnable get$Lambda(CallService callService, int number, String value, byte[] data, String value2) {
        return new CallService$$Lambda$7(callService, number, value, data, value2);
    }

    @Override
    public void run() {
        this.arg$1.missVideoCall_(this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }

    public static Runnable lambdaFactory$(CallService callService, int number, String value, byte[] data, String value2) {
        return new CallService$$Lambda$7(callService, number, value, data, value2);
    }
}
