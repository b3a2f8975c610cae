package me.torrenor.mobilecg.call;

/**
 * Runnable bound to one CallService; each run calls exitLineLiving once,
 * synchronously, on the calling thread.
 */
final class CallService$$Lambda$76 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$76(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$76(callService);
    }

    public void run() {
        this.callService.exitLineLiving();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$76(callService);
    }
}
