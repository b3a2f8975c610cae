/*
 * Lets onReceiveSystemCallEnd_ be scheduled as a Runnable, with the target CallService fixed when
 * the instance is built.
 */
package me.torrenor.mobilecg.call;

final class CallService$$Lambda$39 implements Runnable {
    private final CallService callService;

    private CallService$$Lambda$39(CallService callService) {
        this.callService = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$39(callService);
    }

    public static Runnable lambdaFactory$(CallService callService) {
        // Builds a new wrapper each time, holding the service passed in.
        return new CallService$$Lambda$39(callService);
    }

    @Override
    public void run() {
        this.callService.onReceiveSystemCallEnd_();
    }
}
