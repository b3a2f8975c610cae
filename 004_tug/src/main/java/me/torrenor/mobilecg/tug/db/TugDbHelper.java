/*
 * Provides one process-wide SQLite helper for the tug.db database, whose tug_task table stores
 * each download's URL, local path, sizes, file type, status, priority and progress. setInstance
 * must be called first, because getInstance returns null until then.
 */
package me.torrenor.mobilecg.tug.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TugDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    private static TugDbHelper instance;

    /**
     * Closes any previously registered helper before replacing it, so at most one registered
     * helper stays open; passing null just closes and clears the current one.
     */
    public static synchronized void setInstance(TugDbHelper db) {
        if (instance != null){
            instance.close();
            instance = null;
        }
        instance = db;
    }

    public static synchronized TugDbHelper getInstance() {
        return instance;
    }

    public TugDbHelper(Context context) {
        super(context, "tug.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE tug_task ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _url VARCHAR,"
                    + " _local_path VARCHAR,"
                    + " _file_total_size BIGINT DEFAULT 0,"
                    + " _downloaded_size BIGINT DEFAULT 0,"
                    + " _file_type SMALLINT DEFAULT 0,"
                    + " _status SMALLINT DEFAULT 0,"
                    + " _priority SMALLINT DEFAULT 0,"
                    + " _progress SMALLINT DEFAULT 0"
                    + " )");
            // This composite index serves queries that filter on _url alone or on _url together
            // with _status.
            db.execSQL("CREATE INDEX tug_task_index ON tug_task (_url, _status)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


}
