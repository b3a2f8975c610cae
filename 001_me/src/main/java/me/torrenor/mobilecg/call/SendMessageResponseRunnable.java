/*
 * Delays handing a GenericMessage to onSendMessageResponse on a captured CallService until run.
 * The message reference is stored as is, so a null message is passed on as null and changes made
 * before run are seen.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

final /* synthetic */ class SendMessageResponseRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ GenericMessage message;

    private /* synthetic */ SendMessageResponseRunnable(CallService service, GenericMessage message) {
        this.service = service;
        this.message = message;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, GenericMessage message) {
        return new SendMessageResponseRunnable(service, message);
    }

    public void run() {
        this.service.onSendMessageResponse(this.message);
    }

    public static Runnable lambdaFactory$(CallService service, GenericMessage message) {
        return getLambda(service, message);
    }
}
