/*
 * Creates the SQLite table upload_info. Its columns keep an upload's id, token, finished and total
 * part counts, file name, path, size and mode, so upload progress outlives the process.
 */
package com.lanrato.riversdk.core.logupload.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of pending log uploads, one row per upload.
 */
public class UploadDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "upload_info";
    private static final String DB_NAME = "river_log_upload.db";
    private static final int DB_VERSION = 1;

    public UploadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + TABLE_NAME + " (id integer primary key autoincrement, uploadId text,"
                + " token text, finishedParts integer, totalParts integer, fileName text, filePath text,"
                + " fileSize integer, mode integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, losing every pending upload's
        // recorded progress.
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }
}
