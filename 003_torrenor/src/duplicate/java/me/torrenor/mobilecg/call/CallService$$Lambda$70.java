/*
 * Packages a later call to onLeaveChatRoomResponse. lambdaFactory$ stores a CallService and a
 * GenericMessage, and run hands that same message to the same service.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

/**
 * Defers onLeaveChatRoomResponse with one message captured at creation.
 */
final class CallService$$Lambda$70 implements Runnable {
    private final CallService callService;
    /**
     * This holds the message reference, not a copy, so any change made to that object before run
     * is what onLeaveChatRoomResponse receives.
     */
    private final GenericMessage message;

    private CallService$$Lambda$70(CallService callService, GenericMessage genericMessage) {
        this.callService = callService;
        this.message = genericMessage;
    }

    private static Runnable get$Lambda(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }

    @Override
    public void run() {
        this.callService.onLeaveChatRoomResponse(this.message);
    }

    public static Runnable lambdaFactory$(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }
}
