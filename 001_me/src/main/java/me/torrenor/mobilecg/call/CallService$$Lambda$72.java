/*
 * Packages a call to CallService.requestLineMicro_ as a Runnable bound to the CallService given to
 * lambdaFactory$; each run makes that call once, on the running thread, with no arguments.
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

    public void run() {
        this.callService.requestLineMicro_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$72(callService);
    }
}
