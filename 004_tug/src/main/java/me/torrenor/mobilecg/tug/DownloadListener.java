/*
 * Callbacks for a download's lifecycle: start, progress, success, failure, deletion, pause and
 * resume, each receiving the affected TugTask.
 */
package me.torrenor.mobilecg.tug;

public interface DownloadListener {
    public void onDownloadStart(TugTask task);

    public void onDownloadProgress(TugTask task);

    public void onDownloadSuccess(TugTask task);

    public void onDownloadFail(TugTask task);

    public void onDownloadDeleted(TugTask task);

    public void onDownloadPaused(TugTask task);

    public void onDownloadResumed(TugTask task);
}
