package me.torrenor.mobilecg.call;

/**
 * Binds a service and a string so _lambda$joinLiveVideo$36 runs later with exactly that value.
 */
final class CallService$$Lambda$65 implements Runnable {
    private final CallService arg$1;
    private final String arg$2;

    /**
     * Neither argument is checked for null here.
     */
    private CallService$$Lambda$65(CallService callService, String value) {
        this.arg$1 = callService;
        this.arg$2 = value;
    }

    private static Runnable get$Lambda(CallService callService, String value) {
        return new CallService$$Lambda$65(callService, value);
    }

    @Override
    public void run() {
        this.arg$1.joinLiveVideo(this.arg$2);
    }

    public static Runnable lambdaFactory$(CallService callService, String value) {
        return new CallService$$Lambda$65(callService, value);
    }
}
