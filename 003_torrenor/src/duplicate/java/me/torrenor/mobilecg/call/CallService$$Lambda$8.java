/*
 * Packages a later call to peerAckCall_. lambdaFactory$ stores a CallService, an int and a string,
 * and run passes both values back in the order they were given.
 */
package me.torrenor.mobilecg.call;

/**
 * Defers peerAckCall_ with an int and a string fixed at creation.
 */
final class CallService$$Lambda$8 implements Runnable {
    private final CallService callService;
    /**
     * The int is copied when the object is built, so the caller can change its own variable
     * afterwards without affecting the value peerAckCall_ receives.
     */
    private final int status;
    private final String peerName;

    private CallService$$Lambda$8(CallService callService, int number, String value) {
        this.callService = callService;
        this.status = number;
        this.peerName = value;
    }

    private static Runnable get$Lambda(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }

    @Override
    public void run() {
        this.callService.peerAckCall_(this.status, this.peerName);
    }

    public static Runnable lambdaFactory$(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }
}
