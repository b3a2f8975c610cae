/*
 * Holds a string and on run passes it to startLiveCallOverTime_ on the captured CallService. The
 * string is immutable, so the argument is exactly the value given at creation.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class StartLiveCallOverTimeRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;

    private /* synthetic */ StartLiveCallOverTimeRunnable(CallService service, String text) {
        this.service = service;
        this.text = text;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text) {
        return new StartLiveCallOverTimeRunnable(service, text);
    }

    public void run() {
        this.service.startLiveCallOverTime_(this.text);
    }

    public static Runnable lambdaFactory$(CallService service, String text) {
        return getLambda(service, text);
    }
}
