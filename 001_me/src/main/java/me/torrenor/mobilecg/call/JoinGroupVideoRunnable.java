/*
 * Holds a string and an int and, on run, passes them to joinGroupVideo_ on the captured
 * CallService. The order is the string first, then the int, which is the reverse of the
 * int-then-string order HangupRunnable uses.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class JoinGroupVideoRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String text;
    private final /* synthetic */ int number;

    private /* synthetic */ JoinGroupVideoRunnable(CallService service, String text, int number) {
        this.service = service;
        this.text = text;
        this.number = number;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String text, int number) {
        return new JoinGroupVideoRunnable(service, text, number);
    }

    public void run() {
        this.service.joinGroupVideo_(this.text, this.number);
    }

    public static Runnable lambdaFactory$(CallService service, String text, int number) {
        return getLambda(service, text, number);
    }
}
