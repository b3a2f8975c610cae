/*
 * Packages a later call to missVideoCall_. lambdaFactory$ stores a CallService, an int, a string,
 * a byte array and a second string, and run reads them all back unchanged.
 */
package me.torrenor.mobilecg.call;

/**
 * Carries four values for missVideoCall_ and passes them in the same order when run.
 */
final class CallService$$Lambda$7 implements Runnable {
    private final CallService callService;
    private final int status;
    private final String peerName;
    /**
     * Only the array reference is stored. If the caller writes into the same array before run,
     * missVideoCall_ receives the changed bytes.
     */
    private final byte[] extra;
    private final String uid;

    /**
     * Position decides each field. The first string becomes peerName and the second becomes uid,
     * so swapping them at the call site still compiles.
     */
    private CallService$$Lambda$7(CallService callService, int number, String value, byte[] data, String value2) {
        this.callService = callService;
        this.status = number;
        this.peerName = value;
        this.extra = data;
        this.uid = value2;
    }

    private static Runnable get$Lambda(CallService callService, int number, String value, byte[] data, String value2) {
        return new CallService$$Lambda$7(callService, number, value, data, value2);
    }

    @Override
    public void run() {
        this.callService.missVideoCall_(this.status, this.peerName, this.extra, this.uid);
    }

    public static Runnable lambdaFactory$(CallService callService, int number, String value, byte[] data, String value2) {
        return new CallService$$Lambda$7(callService, number, value, data, value2);
    }
}
