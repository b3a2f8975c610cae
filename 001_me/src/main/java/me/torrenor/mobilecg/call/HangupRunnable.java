/*
 * Holds an int and a string for a CallService, and on run calls hangup_ with them in that order.
 * The int is a primitive copied at creation and the string is immutable, so both arguments stay
 * exactly as they were captured.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class HangupRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ int number;
    private final /* synthetic */ String text;

    private /* synthetic */ HangupRunnable(CallService service, int number, String text) {
        this.service = service;
        this.number = number;
        this.text = text;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, int number, String text) {
        return new HangupRunnable(service, number, text);
    }

    public void run() {
        this.service.hangup_(this.number, this.text);
    }

    public static Runnable lambdaFactory$(CallService service, int number, String text) {
        return getLambda(service, number, text);
    }
}
