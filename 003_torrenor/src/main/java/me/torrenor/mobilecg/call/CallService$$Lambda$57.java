/*
 * Defers startGroupVideo_ by holding its two String arguments and its int in a Runnable built
 * through lambdaFactory$.
 */
package me.torrenor.mobilecg.call;

/**
 * Runs startGroupVideo_ with two strings and an int captured at construction.
 */
final class CallService$$Lambda$57 implements Runnable {
    private final CallService callService;
    private final String text;
    private final int value;
    private final String otherText;

    private CallService$$Lambda$57(CallService callService, String text, String otherText, int value) {
        this.callService = callService;
        this.text = text;
        this.otherText = otherText;
        this.value = value;
    }

    private static Runnable get$Lambda(CallService callService, String text, String otherText, int value) {
        return new CallService$$Lambda$57(callService, text, otherText, value);
    }

    public static Runnable lambdaFactory$(CallService callService, String text, String otherText, int value) {
        return new CallService$$Lambda$57(callService, text, otherText, value);
    }

    @Override
    public void run() {
        // Text goes first and otherText second, as in the factory call; swapping the two fields
        // here would swap the arguments startGroupVideo_ receives.
        this.callService.startGroupVideo_(this.text, this.otherText, this.value);
    }
}
