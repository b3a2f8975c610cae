/*
 * Holds an Android Intent and on run passes it to receiveLoginTCP_ on the captured CallService.
 * The same Intent object is passed on, so extras read there reflect any changes made after
 * creation.
 */
package me.torrenor.mobilecg.call;

import android.content.Intent;

final /* synthetic */ class ReceiveLoginTcpRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ Intent intent;

    private /* synthetic */ ReceiveLoginTcpRunnable(CallService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, Intent intent) {
        return new ReceiveLoginTcpRunnable(service, intent);
    }

    public void run() {
        this.service.receiveLoginTCP_(this.intent);
    }

    public static Runnable lambdaFactory$(CallService service, Intent intent) {
        return getLambda(service, intent);
    }
}
