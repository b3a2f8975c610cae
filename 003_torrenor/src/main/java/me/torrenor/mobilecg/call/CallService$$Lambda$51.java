/*
 * Defers getUserInfoResultResp_ until run is called, keeping its String and DuduContact arguments
 * in final fields meanwhile.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.DuduContact;

/**
 * Runs getUserInfoResultResp_ with the text and contact captured at construction.
 */
final class CallService$$Lambda$51 implements Runnable {
    private final CallService callService;
    /**
     * Holds the contact reference given to the factory, not a copy, so the handler sees the object
     * as it is when run executes.
     */
    private final DuduContact duduContact;
    private final String text;

    private CallService$$Lambda$51(CallService callService, String text, DuduContact duduContact) {
        this.callService = callService;
        this.text = text;
        this.duduContact = duduContact;
    }

    private static Runnable get$Lambda(CallService callService, String text, DuduContact duduContact) {
        return new CallService$$Lambda$51(callService, text, duduContact);
    }

    public static Runnable lambdaFactory$(CallService callService, String text, DuduContact duduContact) {
        return new CallService$$Lambda$51(callService, text, duduContact);
    }

    @Override
    public void run() {
        this.callService.getUserInfoResultResp_(this.text, this.duduContact);
    }
}
