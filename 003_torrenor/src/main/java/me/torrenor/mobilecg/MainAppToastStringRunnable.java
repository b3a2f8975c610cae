package me.torrenor.mobilecg;

/**
 * Both fields are final, so each run() hands showToastMessage the message given at creation; a null
 * message is passed on unchecked.
 */
final class MainAppToastStringRunnable implements Runnable {
    private final MainApp app;
    private final String message;

    private MainAppToastStringRunnable(final MainApp app, final String message) {
        this.app = app;
        this.message = message;
    }

    private static Runnable get$Lambda(final MainApp app, final String message) {
        return new MainAppToastStringRunnable(app, message);
    }

    @Override
    public void run() {
        app.showToastMessage(message);
    }

    public static Runnable lambdaFactory$(final MainApp app, final String message) {
        return new MainAppToastStringRunnable(app, message);
    }
}
