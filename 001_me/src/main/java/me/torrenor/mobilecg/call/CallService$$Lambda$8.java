/*
 * Defers a call to CallService.peerAckCall_ with the int and string fixed at construction; the int
 * comes first in the factory and in the call, and each run repeats the call with the same two
 * values.
 */
package me.torrenor.mobilecg.call;

/**
 * Runnable holding a CallService, an int and a string; running it passes them to
 * peerAckCall_.
 */
final class CallService$$Lambda$8 implements Runnable {
    private final CallService callService;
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

    public void run() {
        this.callService.peerAckCall_(this.status, this.peerName);
    }

    public static Runnable lambdaFactory$(CallService callService, int number, String value) {
        return new CallService$$Lambda$8(callService, number, value);
    }
}
