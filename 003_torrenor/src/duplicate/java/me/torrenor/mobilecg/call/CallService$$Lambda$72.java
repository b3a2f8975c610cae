/*
 * Wraps a no-argument call to doLiveVideoHangup_ in a Runnable. lambdaFactory$ binds one
 * CallService, and every run repeats that call on that instance, with nothing captured besides it.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$72 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$72(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$72(callService);
    }

    @Override
    public void run() {
        this.callService.doLiveVideoHangup_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$72(callService);
    }
}
