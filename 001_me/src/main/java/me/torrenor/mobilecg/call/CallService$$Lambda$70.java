package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

/**
 * Runnable holding a CallService and a received GenericMessage; running it hands that message to
 * _lambda$onReceiveSystemMessage$251.
 */
final class CallService$$Lambda$70 implements Runnable {
    private final CallService arg$1;
    private final GenericMessage arg$2;

    private CallService$$Lambda$70(CallService callService, GenericMessage genericMessage) {
        this.arg$1 = callService;
        this.arg$2 = genericMessage;
    }

    private static Runnable get$Lambda(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }

    public void run() {
        this.arg$1.onReceiveSystemMessage(this.arg$2);
    }

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static Runnable lambdaFactory$(CallService callService, GenericMessage genericMessage) {
        return new CallService$$Lambda$70(callService, genericMessage);
    }
}
