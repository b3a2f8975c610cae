/*
 * Packages a call to CallService.exitLineMicro_ as a Runnable bound to the CallService given to
 * lambdaFactory$; each run makes that call once, on the running thread, with no arguments.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$79 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$79(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$79(callService);
    }

    public void run() {
        this.callService.exitLineMicro_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$79(callService);
    }
}
