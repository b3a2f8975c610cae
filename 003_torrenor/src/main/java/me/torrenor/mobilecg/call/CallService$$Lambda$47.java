/*
 * Defers call_ by holding its String and CallEventInfo arguments in a Runnable that can be posted
 * and run later.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CallEventInfo;

/**
 * Runs call_ with the text and event info captured at construction.
 */
final class CallService$$Lambda$47 implements Runnable {
    private final CallService callService;
    private final CallEventInfo callEventInfo;
    private final String text;

    private CallService$$Lambda$47(CallService callService, String text, CallEventInfo callEventInfo) {
        this.callService = callService;
        this.text = text;
        this.callEventInfo = callEventInfo;
    }

    private static Runnable get$Lambda(CallService callService, String text, CallEventInfo callEventInfo) {
        return new CallService$$Lambda$47(callService, text, callEventInfo);
    }

    public static Runnable lambdaFactory$(CallService callService, String text, CallEventInfo callEventInfo) {
        return new CallService$$Lambda$47(callService, text, callEventInfo);
    }

    @Override
    public void run() {
        // Text goes first and callEventInfo second, as in the factory; both are the references
        // given at construction, passed on even if null.
        this.callService.call_(this.text, this.callEventInfo);
    }
}
