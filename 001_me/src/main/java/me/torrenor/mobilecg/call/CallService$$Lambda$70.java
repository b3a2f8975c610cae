/*
 * Wraps a call to CallService.onReceiveSystemMessage so it can run later on any thread that takes
 * a Runnable. The message reference is captured when lambdaFactory$ builds the object, so the
 * method later receives that same object, including any changes made to it meanwhile.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

/**
 * Runnable holding a CallService and a received GenericMessage; running it hands that message to
 * onReceiveSystemMessage.
 */
final class CallService$$Lambda$70 implements Runnable {
    private final CallService callService;
    private final GenericMessage message;

    private CallService$$Lambda$70(CallService callService, GenericMessage genericMessage) {
        this.callService = callService;
        this.message = genericMessage;
    }

    private static Runnable get$Lambda(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }

    public void run() {
        // Runs on the calling thread with no exception handling, so any failure in
        // onReceiveSystemMessage reaches whoever called run.
        this.callService.onReceiveSystemMessage(this.message);
    }

    public static Runnable lambdaFactory$(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }
}
