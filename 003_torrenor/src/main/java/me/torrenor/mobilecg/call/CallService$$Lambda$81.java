/*
 * Packages a later call to getOutOneLinePlayer. lambdaFactory$ stores a CallService, a string and
 * an int, and run passes both values back in the order they were given.
 */
package me.torrenor.mobilecg.call;

/**
 * Defers getOutOneLinePlayer with a string and an int fixed at creation.
 */
final class CallService$$Lambda$81 implements Runnable {
    private final CallService callService;
    private final String stopLinkUserId;
    /**
     * The int is copied when the object is built, so the caller can change its own variable
     * afterwards without affecting what getOutOneLinePlayer receives.
     */
    private final int connectInnerId;

    private CallService$$Lambda$81(CallService callService, String value, int number) {
        this.callService = callService;
        this.stopLinkUserId = value;
        this.connectInnerId = number;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number) {
        return new CallService$$Lambda$81(callService, value, number);
    }

    @Override
    public void run() {
        this.callService.getOutOneLinePlayer(this.stopLinkUserId, this.connectInnerId);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, int number) {
        return new CallService$$Lambda$81(callService, value, number);
    }
}
