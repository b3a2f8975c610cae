/*
 * Holds a CallService, a string and a CallEventInfo, all captured at creation. On run it passes
 * the string and the info to call_ on that service. The fields are final, so every run of one
 * instance passes the same references.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CallEventInfo;

final /* synthetic */ class CallRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;
    private final /* synthetic */ CallEventInfo info;

    private /* synthetic */ CallRunnable(CallService service, String text, CallEventInfo info) {
        this.service = service;
        this.text = text;
        this.info = info;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text, CallEventInfo info) {
        return new CallRunnable(service, text, info);
    }

    /**
     * Order matters: the text goes first and the info second, which matches the constructor's
     * order.
     */
    public void run() {
        this.service.call_(this.text, this.info);
    }

    public static Runnable lambdaFactory$(CallService service, String text, CallEventInfo info) {
        return getLambda(service, text, info);
    }
}
