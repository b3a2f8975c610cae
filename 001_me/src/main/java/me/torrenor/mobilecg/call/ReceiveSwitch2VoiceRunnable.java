/*
 * Runs receiveSwitch2voice_ on one CallService. The service is captured when the object is built,
 * and each run calls that method on it with no arguments.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class ReceiveSwitch2VoiceRunnable implements Runnable {
    private final /* synthetic */ CallService service;

    private /* synthetic */ ReceiveSwitch2VoiceRunnable(CallService service) {
        this.service = service;
    }

    private static /* synthetic */ Runnable getLambda(CallService service) {
        return new ReceiveSwitch2VoiceRunnable(service);
    }

    public void run() {
        this.service.receiveSwitch2voice_();
    }

    public static Runnable lambdaFactory$(CallService service) {
        return getLambda(service);
    }
}
