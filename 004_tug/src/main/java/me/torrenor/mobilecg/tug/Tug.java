/*
 * Runs each download as one task on a pool of three daemon threads. addTask registers a task under
 * the tasks lock, or joins an existing one. run loads the URL's stored row, downloads into the
 * .tug part file unless the target already exists, stores the final status, removes the task from
 * the map and tells the listeners. Sizes, progress and status are written to tug_task at each
 * change through save, which does nothing when there is no database. Resuming depends on the part
 * file's length and on the total size that load restores, which decides whether a 416 reply means
 * the file is already complete.
 */
package me.torrenor.mobilecg.tug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import me.torrenor.mobilecg.tug.db.TugDbHelper;

/**
 * Downloads files over HTTP on its own background threads, one task per URL. A file is written to
 * "localPath.tug" and renamed to localPath only when complete, so a file at localPath is always
 * whole. An unfinished run leaves its bytes in the .tug file, and the next addTask for the URL
 * asks the server for the rest (HTTP Range). Tasks are kept in TugDbHelper's tug_task table once
 * TugDbHelper.setInstance has been called; without it they live in memory only.
 *
 * Listeners are called on the download thread, not the UI thread.
 */
public class Tug {
    private static final String TAG = "Tug";
    private static final String TABLE = "tug_task";
    private static final String PART_SUFFIX = ".tug";
    /**
     * Created lazily by the synchronized getInstance; nothing else assigns it.
     */
    private static Tug instance;

    /** Tasks queued or running, by URL. */
    private final Map<String, TugTask> tasks = new HashMap<>();
    /**
     * At most three downloads run at once; further tasks wait in the executor's queue. The threads
     * are daemons, so they do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized Tug getInstance() {
        if (instance == null) {
            instance = new Tug();
        }
        return instance;
    }

    /**
     * Downloads url to localPath and reports to listener. If the URL is already being downloaded,
     * the listener joins that task (adding the same listener twice has no effect); if localPath
     * already holds the finished file, the listener hears success at once, on a Tug thread.
     *
     * @param fileType the caller's kind of file, stored with the task
     */
    public void addTask(String url, int fileType, String localPath, DownloadListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath)) {
            return;
        }
        TugTask task;
        synchronized (tasks) {
            // The map is keyed by URL alone. A second addTask for the same URL with another
            // localPath or fileType joins the existing task, and its own path and type are
            // dropped.
            task = tasks.get(url);
            if (task != null) {
                if (listener != null && !task.listeners.contains(listener)) {
                    task.listeners.add(listener);
                }
                return;
            }
            task = new TugTask(url, fileType, localPath);
            if (listener != null) {
                task.listeners.add(listener);
            }
            // The task is in the map before it is queued, so calls that arrive while it waits join
            // it instead of starting a second download.
            tasks.put(url, task);
        }
        final TugTask queued = task;
        executor.execute(() -> run(queued));
    }

    /**
     * Stops reporting the URL's task to listener; the download itself goes on.
     */
    public void removeListener(String url, DownloadListener listener) {
        if (url == null || listener == null) {
            return;
        }
        synchronized (tasks) {
            TugTask task = tasks.get(url);
            if (task != null) {
                task.listeners.remove(listener);
            }
        }
    }

    private void run(TugTask task) {
        try {
            load(task);
            // load runs first, so the task gets its stored row id (later saves update that row)
            // and the total size a previous run learnt.
            File target = new File(task.localPath);
            // An existing target means no network call: the sizes come from the file itself. For
            // example, a 2097152-byte file gives fileTotalSize = downloadedSize = 2097152 and
            // progress 100.
            if (!target.exists()) {
                download(task, target);
            }
            task.fileTotalSize = task.downloadedSize = target.length();
            task.progress = 100;
            task.status = TugTask.STATUS_SUCCESS;
            save(task);
            Log.d(TAG, "done " + task.url + " -> " + task.localPath);
        } catch (Exception e) {
            Log.w(TAG, "failed " + task.url + ": " + e);
            task.status = TugTask.STATUS_FAILED;
            save(task);
        }
        // The task leaves the map before listeners hear the result. A listener that calls addTask
        // for the same URL from its callback therefore starts a fresh task instead of joining this
        // finished one.
        synchronized (tasks) {
            tasks.remove(task.url);
        }
        tell(task, task.status == TugTask.STATUS_SUCCESS
                ? DownloadListener::onDownloadSuccess : DownloadListener::onDownloadFail);
    }

    /**
     * Calls every listener of the task; one that throws does not keep the others from hearing.
     */
    private static void tell(TugTask task, BiConsumer<DownloadListener, TugTask> callback) {
        // Iterates a snapshot of the copy-on-write list. A listener added or removed by another
        // thread during this loop does not disturb it, though an added one may miss this call.
        for (DownloadListener listener : task.listeners) {
            try {
                callback.accept(listener, task);
            } catch (RuntimeException e) {
                Log.w(TAG, "listener failed", e);
            }
        }
    }

    private void download(TugTask task, File target) throws IOException {
        // getAbsoluteFile gives even a bare file name a parent directory. The result of mkdirs is
        // ignored; a failure surfaces when the part file is opened.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File part = new File(task.localPath + PART_SUFFIX);
        long have = part.length();
        task.downloadedSize = have;
        task.status = TugTask.STATUS_RUNNING;
        save(task);
        // Bytes already in the part file make this a resume rather than a start.
        tell(task, have > 0 ? DownloadListener::onDownloadResumed : DownloadListener::onDownloadStart);

        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // With 1000 bytes kept, the request asks for "bytes=1000-".
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            boolean append;
            // 206 is accepted only when a range was asked for. 200 means the whole file is coming,
            // so the part file is overwritten. 416 counts as complete only when the kept length
            // equals the total stored by the last run, e.g. 5000 of 5000. Otherwise the part file
            // is deleted and the task fails. Any other code fails and keeps the part file.
            if (code == HttpURLConnection.HTTP_PARTIAL && have > 0) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the range: start over.
                append = false;
                have = 0;
            } else if (code == 416 && have > 0 && have == task.fileTotalSize) {
                // Every byte was already there when the last run stopped.
                rename(part, target);
                return;
            } else if (code == 416) {
                // The kept bytes do not fit the file on the server: start over next time.
                part.delete();
                throw new IOException("HTTP 416");
            } else {
                throw new IOException("HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            // For a 206 with 1000 bytes kept and a Content-Length of 4000, the total is 5000. With
            // no length (-1) the total is 0, meaning unknown: progress then stays 0 and the size
            // check below is skipped.
            long total = length >= 0 ? have + length : 0;
            task.fileTotalSize = total;
            task.downloadedSize = have;
            copy(task, connection.getInputStream(), part, append, total);
            // A stream that ends early leaves downloadedSize short of the total. Throwing here
            // keeps the part file for a later resume instead of renaming an incomplete file into
            // place.
            if (total > 0 && task.downloadedSize != total) {
                throw new IOException("got " + task.downloadedSize + " of " + total + " bytes");
            }
        } finally {
            connection.disconnect();
        }
        // Reached only after the connection is closed, and only when the size check passed or the
        // size was unknown.
        rename(part, target);
    }

    private void copy(TugTask task, InputStream in, File part, boolean append, long total) throws IOException {
        // With append false the part file is truncated, so kept bytes are dropped when the server
        // sent the whole file.
        try (InputStream input = in; OutputStream out = new FileOutputStream(part, append)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                task.downloadedSize += read;
                // A total of 5000 with 2600 bytes downloaded gives 52. With a known total, save
                // and tell run only when this value changes, so about once per percent.
                int progress = total > 0 ? (int) (task.downloadedSize * 100 / total) : 0;
                // Without a length every chunk is reported; with one, each new percent.
                if (progress != task.progress || total <= 0) {
                    task.progress = progress;
                    save(task);
                    tell(task, DownloadListener::onDownloadProgress);
                }
            }
        }
    }

    private static void rename(File part, File target) throws IOException {
        // File.renameTo does not promise to replace an existing file, so any old target is deleted
        // first.
        if (target.exists()) {
            target.delete();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot rename " + part + " to " + target);
        }
    }

    //region tug_task rows
    private static SQLiteDatabase database() {
        TugDbHelper helper = TugDbHelper.getInstance();
        // Null until TugDbHelper.setInstance has run; load and save then do nothing.
        if (helper == null) {
            return null;
        }
        // A database that cannot be opened is logged and treated like no database, so it never
        // fails a download.
        try {
            return helper.getWritableDatabase();
        } catch (Exception e) {
            Log.w(TAG, "no database: " + e);
            return null;
        }
    }

    /**
     * Picks up the URL's last stored row: its id and the total size a previous run learnt.
     */
    private static void load(TugTask task) {
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        // Takes only the newest row for the URL (highest _id, limit 1). Older rows are left as
        // they are.
        try (Cursor cursor = db.query(TABLE, new String[]{"_id", "_file_total_size"}, "_url = ?",
                new String[]{task.url}, null, null, "_id DESC", "1")) {
            if (cursor.moveToFirst()) {
                task.id = cursor.getLong(0);
                task.fileTotalSize = cursor.getLong(1);
            }
        }
    }

    private static void save(TugTask task) {
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_url", task.url);
        values.put("_local_path", task.localPath);
        values.put("_file_total_size", task.fileTotalSize);
        values.put("_downloaded_size", task.downloadedSize);
        values.put("_file_type", task.fileType);
        values.put("_status", task.status);
        values.put("_progress", task.progress);
        try {
            // Updates the known row when there is one. If the id is 0 or no row matched, a new row
            // is inserted and its id kept. SQLiteDatabase.insert returns -1 on failure, so later
            // saves keep trying to insert.
            if (task.id > 0 && db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(task.id)}) > 0) {
                return;
            }
            task.id = db.insert(TABLE, null, values);
        } catch (Exception e) {
            Log.w(TAG, "cannot store task: " + e);
        }
    }
    //endregion
}
