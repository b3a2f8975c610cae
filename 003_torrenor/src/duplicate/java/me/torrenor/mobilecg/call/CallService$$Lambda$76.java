/*
 * Packages a later call to startLineMicro. lambdaFactory$ stores a CallService and two strings,
 * and run passes the strings back in the order they were given.
 */
package me.torrenor.mobilecg.call;

/**
 * Defers startLineMicro with two captured strings.
 */
final class CallService$$Lambda$76 implements Runnable {
    private final CallService callService;
    private final String chatRoomId;
    private final String stopLinkUserId;

    private CallService$$Lambda$76(CallService callService, String value, String value2) {
        this.callService = callService;
        this.chatRoomId = value;
        this.stopLinkUserId = value2;
    }

    private static Runnable get$Lambda(CallService callService, String value, String value2) {
        return new CallService$$Lambda$76(callService, value, value2);
    }

    @Override
    public void run() {
        // The first factory string becomes chatRoomId and the second becomes stopLinkUserId.
        // Swapping the arguments at the call site would swap them here too, and no check would
        // catch it.
        this.callService.startLineMicro(this.chatRoomId, this.stopLinkUserId);
    }

    public static Runnable lambdaFactory$(CallService callService, String value, String value2) {
        return new CallService$$Lambda$76(callService, value, value2);
    }
}
