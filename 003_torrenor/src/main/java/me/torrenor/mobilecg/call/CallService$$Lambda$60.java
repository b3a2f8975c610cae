/*
 * Defers switchCameraFrontBack_ with a boolean chosen when the Runnable is built.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs switchCameraFrontBack_ with the flag captured at construction.
 */
final class CallService$$Lambda$60 implements Runnable {
    private final CallService callService;
    /**
     * A primitive copied at construction, so run always passes the value given to the factory,
     * whatever the caller's variable holds later.
     */
    private final boolean flag;

    private CallService$$Lambda$60(CallService callService, boolean flag) {
        this.callService = callService;
        this.flag = flag;
    }

    private static Runnable get$Lambda(CallService callService, boolean flag) {
        return new CallService$$Lambda$60(callService, flag);
    }

    public static Runnable lambdaFactory$(CallService callService, boolean flag) {
        return new CallService$$Lambda$60(callService, flag);
    }

    @Override
    public void run() {
        this.callService.switchCameraFrontBack_(this.flag);
    }
}
