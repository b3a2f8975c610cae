package me.torrenor.mobilecg.call;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Defers doLiveVideoHangup_ on the captured service; a null service only fails, with
 * NullPointerException, when run() is called.
 */
final class CallService$$Lambda$72 implements Runnable {
    private final CallService arg$1;

    private CallService$$Lambda$72(CallService callService) {
        this.arg$1 = callService;
    }

    private static Runnable get$Lambda(CallService callService) {
        return new CallService$$Lambda$72(callService);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1.doLiveVideoHangup_();
    }

    public static Runnable lambdaFactory$(CallService callService) {
        return new CallService$$Lambda$72(callService);
    }
}
