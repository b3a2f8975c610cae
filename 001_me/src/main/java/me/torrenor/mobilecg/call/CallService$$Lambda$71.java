/*
 * Packages a call to CallService.doLiveVideoHangup_ as a Runnable bound to the one CallService
 * given to lambdaFactory$; each run makes that call once, on the running thread, with no
 * arguments.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$71 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$71(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$71(callService);
    }

    public void run() {
        this.callService.doLiveVideoHangup_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$71(callService);
    }
}
