/*
 * Wraps a no-argument call to requestLineMicro_ in a Runnable. lambdaFactory$ binds one
 * CallService, and every run repeats that call on that instance, with nothing captured besides it.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$73 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$73(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$73(callService);
    }

    @Override
    public void run() {
        this.callService.requestLineMicro_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$73(callService);
    }
}
