/*
 * Holds one download's state, which Tug's download thread writes and callers read through the
 * getters, often from inside listener callbacks on that thread. The mutable fields are volatile so
 * that other threads see the latest values. The listener list is copy-on-write because addTask and
 * removeListener change it while tell iterates it.
 */
package me.torrenor.mobilecg.tug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One download: a URL saved to a local path. Tug fills in its sizes, progress and status while it
 * runs, and keeps them in TugDbHelper's tug_task table (one row per task).
 */
public class TugTask {
    /**
     * Stored in the _status column. A task starts WAITING, becomes RUNNING only when a network
     * download begins, and ends SUCCESS or FAILED.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    /** Row id in tug_task, 0 until the task is stored. */
    long id;
    final String url;
    final String localPath;
    final int fileType;
    volatile long fileTotalSize;
    volatile long downloadedSize;
    volatile int status = STATUS_WAITING;
    volatile int progress;
    final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    TugTask(String url, int fileType, String localPath) {
        this.url = url;
        this.fileType = fileType;
        this.localPath = localPath;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Percent downloaded, 0 to 100; stays 0 while the server sends no length.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Bytes on disk so far, including those kept from an earlier, unfinished run.
     */
    public long getDownloadedSize() {
        return downloadedSize;
    }
}
