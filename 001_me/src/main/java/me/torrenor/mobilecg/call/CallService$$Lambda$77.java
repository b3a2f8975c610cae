package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, two strings and an int; running it calls
 * _lambda$hangupOnLine$255 with them.
 */
final class CallService$$Lambda$77 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;
    private final int arg$3;
    private final String arg$4;

    private CallService$$Lambda$77(CallService callService, String firstValue, int number, String secondValue) {
        this.arg$1 = callService;
        this.arg$2 = firstValue;
        this.arg$3 = number;
        this.arg$4 = secondValue;
    }

    private static Runnable get$Lambda(CallService callService, String firstValue, int number, String secondValue) {
        return new CallService$$Lambda$77(callService, firstValue, number, secondValue);
    }

    public void run() {
        this.arg$1.hangupOnLine(this.arg$2, this.arg$3, this.arg$4);
    }

    /**
     * Argument order is string, int, string; the int's value is fixed when this factory is called.
     */
    public static Runnable lambdaFactory$(CallService callService, String firstValue, int number, String secondValue) {
        return new CallService$$Lambda$77(callService, firstValue, number, secondValue);
    }
}
