/*
 * Holds an int and a string and, on run, calls recoverData_ on the captured CallService with them
 * in that order. Both values are fixed at creation: the int is a primitive copy and the string is
 * immutable.
 */
package me.torrenor.mobilecg.call;

final /* synthetic */ class RecoverDataRunnable implements Runnable {
    private final /* synthetic */ CallService service;
    private final /* synthetic */ int number;
    private final /* synthetic */ String text;

    private /* synthetic */ RecoverDataRunnable(CallService service, int number, String text) {
        this.service = service;
        this.number = number;
        this.text = text;
    }

    private static /* synthetic */ Runnable getLambda(CallService service, int number, String text) {
        return new RecoverDataRunnable(service, number, text);
    }

    public void run() {
        this.service.recoverData_(this.number, this.text);
    }

    public static Runnable lambdaFactory$(CallService service, int number, String text) {
        return getLambda(service, number, text);
    }
}
