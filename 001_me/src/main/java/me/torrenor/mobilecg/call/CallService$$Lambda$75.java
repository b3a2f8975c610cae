/*
 * Defers a call to CallService.startLineMicro with two strings captured at construction, so the
 * call can be queued and made later on another thread.
 */
package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService and two strings; running it passes both to
 * startLineMicro.
 */
final class CallService$$Lambda$75 implements Runnable {
    private final CallService callService;
    private final String chatRoomId;
    private final String stopLinkUserId;

    /**
     * Order matters: the first string becomes chatRoomId and the second stopLinkUserId, and run
     * passes them in that order, so swapping the arguments to lambdaFactory$ swaps them at
     * startLineMicro.
     */
    private CallService$$Lambda$75(CallService callService, String firstValue, String secondValue) {
        this.callService = callService;
        this.chatRoomId = firstValue;
        this.stopLinkUserId = secondValue;
    }

    private static Runnable get$Lambda(CallService callService, String firstValue, String secondValue) {
        return new CallService$$Lambda$75(callService, firstValue, secondValue);
    }

    public void run() {
        this.callService.startLineMicro(this.chatRoomId, this.stopLinkUserId);
    }

    public static Runnable lambdaFactory$(CallService callService, String firstValue, String secondValue) {
        return new CallService$$Lambda$75(callService, firstValue, secondValue);
    }
}
