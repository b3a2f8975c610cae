package me.torrenor.mobilecg;

/**
 * Holds a MainApp and an int fixed at creation; every run() passes that same int to
 * showToast.
 */
final class MainAppToastIntRunnable implements Runnable {
    private final MainApp app;
    private final int index;

    private MainAppToastIntRunnable(final MainApp app, final int index) {
        this.app = app;
        this.index = index;
    }

    private static Runnable get$Lambda(final MainApp app, final int index) {
        return new MainAppToastIntRunnable(app, index);
    }

    @Override
    public void run() {
        app.showToast(index);
    }

    public static Runnable lambdaFactory$(final MainApp app, final int index) {
        return new MainAppToastIntRunnable(app, index);
    }
}
