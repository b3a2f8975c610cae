/*
 * Delays handing a GenericMessage to onReceiveMessage on a captured CallService until run. The
 * message reference is stored as is, so a null message is passed on as null and changes made
 * before run are seen.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.database.entity.GenericMessage;

final /* synthetic */ class ReceiveMessageRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ GenericMessage message;

    private /* synthetic */ ReceiveMessageRunnable(CallService service, GenericMessage message) {
        this.service = service;
        this.message = message;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, GenericMessage message) {
        return new ReceiveMessageRunnable(service, message);
    }

    public void run() {
        this.service.onReceiveMessage(this.message);
    }

    public static Runnable lambdaFactory$(CallService service, GenericMessage message) {
        return getLambda(service, message);
    }
}
