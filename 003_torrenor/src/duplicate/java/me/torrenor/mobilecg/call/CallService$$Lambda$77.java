package me.torrenor.mobilecg.call;

/**
 * exitLineLiving takes no arguments, so only the service is captured; each factory call
 * makes a fresh instance.
 */
final class CallService$$Lambda$77 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$77(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$77(callService);
    }

    @Override
    public void run() {
        this.callService.exitLineLiving();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$77(callService);
    }
}
