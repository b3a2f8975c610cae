/*
 * Gives a DownloadListener whose seven callbacks all do nothing, so a subclass overrides only the
 * ones it needs. Tug itself calls start, resumed, progress, success and fail.
 */
package me.torrenor.mobilecg.tug;

/**
 * A DownloadListener that ignores every callback; override the ones you need.
 */
public class TugDownloadListenerAdapter implements DownloadListener {
    @Override
    public void onDownloadStart(TugTask task) {
    }

    @Override
    public void onDownloadProgress(TugTask task) {
    }

    @Override
    public void onDownloadSuccess(TugTask task) {
    }

    @Override
    public void onDownloadFail(TugTask task) {
    }

    @Override
    public void onDownloadDeleted(TugTask task) {
    }

    @Override
    public void onDownloadPaused(TugTask task) {
    }

    @Override
    public void onDownloadResumed(TugTask task) {
    }
}
