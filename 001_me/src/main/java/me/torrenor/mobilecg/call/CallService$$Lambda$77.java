/*
 * Defers a call to CallService.hangupOnLine with a string, an int and a string captured at
 * construction; run can be called later on any thread and repeats the same call each time.
 */
package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, two strings and an int; running it calls
 * hangupOnLine with them.
 */
final class CallService$$Lambda$77 implements Runnable {
    private final CallService callService;
    private final String userId;
    private final int connectInnerId;
    private final String liveUserId;

    /**
     * The int sits between the two strings both here and in the hangupOnLine call, so firstValue,
     * number and secondValue reach hangupOnLine in the order given to lambdaFactory$.
     */
    private CallService$$Lambda$77(CallService callService, String firstValue, int number, String secondValue) {
        this.callService = callService;
        this.userId = firstValue;
        this.connectInnerId = number;
        this.liveUserId = secondValue;
    }

    private static Runnable get$Lambda(CallService callService, String firstValue, int number, String secondValue) {
        return new CallService$$Lambda$77(callService, firstValue, number, secondValue);
    }

    public void run() {
        this.callService.hangupOnLine(this.userId, this.connectInnerId, this.liveUserId);
    }

    public static Runnable lambdaFactory$(CallService callService, String firstValue, int number, String secondValue) {
        return new CallService$$Lambda$77(callService, firstValue, number, secondValue);
    }
}
