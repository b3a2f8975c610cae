/*
 * Packages a later call to joinLiveVideo. lambdaFactory$ stores a CallService and one string.
 */
package me.torrenor.mobilecg.call;

/**
 * Binds a service and a string so joinLiveVideo runs later with exactly that value.
 */
final class CallService$$Lambda$65 implements Runnable {
    private final CallService callService;
    private final String chatRoomId;

    private CallService$$Lambda$65(CallService callService, String value) {
        this.callService = callService;
        this.chatRoomId = value;
    }

    private static Runnable get$Lambda(CallService callService, String value) {
        return new CallService$$Lambda$65(callService, value);
    }

    @Override
    public void run() {
        // Each run passes the same stored string, so running this object twice joins with the same
        // value twice.
        this.callService.joinLiveVideo(this.chatRoomId);
    }

    public static Runnable lambdaFactory$(CallService callService, String value) {
        return new CallService$$Lambda$65(callService, value);
    }
}
