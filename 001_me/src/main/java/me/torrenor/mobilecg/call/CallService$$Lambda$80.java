/*
 * Defers a call to CallService.getOutOneLinePlayer with a string and an int fixed at construction.
 * Here the string comes before the int, both in lambdaFactory$ and in the call, the reverse of the
 * int-first shape used for the peer status runnables.
 */
package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, a string and an int; running it passes them to
 * getOutOneLinePlayer.
 */
final class CallService$$Lambda$80 implements Runnable {
    private final CallService callService;
    private final String stopLinkUserId;
    private final int connectInnerId;

    private CallService$$Lambda$80(CallService callService, String value, int number) {
        this.callService = callService;
        this.stopLinkUserId = value;
        this.connectInnerId = number;
    }

    private static Runnable get$Lambda(CallService callService, String value, int number) {
        return new CallService$$Lambda$80(callService, value, number);
    }

    public void run() {
        this.callService.getOutOneLinePlayer(this.stopLinkUserId, this.connectInnerId);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, int number) {
        return new CallService$$Lambda$80(callService, value, number);
    }
}
