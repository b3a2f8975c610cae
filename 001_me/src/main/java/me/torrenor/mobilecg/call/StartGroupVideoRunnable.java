/*
 * Holds two strings and an int, and on run passes them to startGroupVideo_ on the captured
 * CallService. The values are fixed at creation, since the strings are immutable and the int is a
 * primitive copy.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class StartGroupVideoRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ String firstText;
    private final /* synthetic */ String secondText;
    private final /* synthetic */ int number;

    private /* synthetic */ StartGroupVideoRunnable(CallService service, String firstText, String secondText, int number) {
        this.service = service;
        this.firstText = firstText;
        this.secondText = secondText;
        this.number = number;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, String firstText, String secondText, int number) {
        return new StartGroupVideoRunnable(service, firstText, secondText, number);
    }

    /**
     * The two strings share a type, so swapping firstText and secondText would still compile but
     * would pass the wrong values.
     */
    public void run() {
        this.service.startGroupVideo_(this.firstText, this.secondText, this.number);
    }

    public static Runnable lambdaFactory$(CallService service, String firstText, String secondText, int number) {
        return getLambda(service, firstText, secondText, number);
    }
}
