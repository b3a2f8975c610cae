/*
 * Wraps a no-argument call to exitWatchLiving_ in a Runnable. lambdaFactory$ binds one
 * CallService, and every run repeats that call on that instance, with nothing captured besides it.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$66 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$66(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$66(callService);
    }

    @Override
    public void run() {
        this.callService.exitWatchLiving_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$66(callService);
    }
}
