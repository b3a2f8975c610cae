/*
 * Holds a string and an int and, on run, passes them to watchGroupVideo_ on the captured
 * CallService. The order is the string first, then the int, and both values are fixed at creation.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class WatchGroupVideoRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;
    private final /* synthetic */ int number;

    private /* synthetic */ WatchGroupVideoRunnable(CallService service, String text, int number) {
        this.service = service;
        this.text = text;
        this.number = number;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text, int number) {
        return new WatchGroupVideoRunnable(service, text, number);
    }

    public void run() {
        this.service.watchGroupVideo_(this.text, this.number);
    }

    public static Runnable lambdaFactory$(CallService service, String text, int number) {
        return getLambda(service, text, number);
    }
}
