/*
 * Packages a later call to hangupOnLine. lambdaFactory$ stores a CallService, a string, an int and
 * a second string, and run passes all three values back in the order they were given.
 */
package me.torrenor.mobilecg.call;

/**
 * Defers hangupOnLine with a string, an int and a string captured at creation.
 */
final class CallService$$Lambda$78 implements Runnable {
    private final CallService callService;
    private final String userId;
    private final int connectInnerId;
    private final String liveUserId;

    /**
     * The order is fixed by position. The first string becomes userId, the int becomes
     * connectInnerId and the last string becomes liveUserId. Because both strings share one type,
     * passing them swapped still compiles.
     */
    private CallService$$Lambda$78(CallService callService, String value, int number, String value2) {
        this.callService = callService;
        this.userId = value;
        this.connectInnerId = number;
        this.liveUserId = value2;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number, String value2) {
        return new CallService$$Lambda$78(callService, value, number, value2);
    }

    @Override
    public void run() {
        this.callService.hangupOnLine(this.userId, this.connectInnerId, this.liveUserId);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, int number, String value2) {
        return new CallService$$Lambda$78(callService, value, number, value2);
    }
}
