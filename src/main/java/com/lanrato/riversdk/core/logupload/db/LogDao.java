/*
 * Singleton access to the SQLite upload-record table through UploadDbHelper, looked up by filePath
 * and updated or deleted by uploadId. Inserts and updates run inside transactions under one shared
 * lock. A SQLException is printed and the transaction ends without being marked successful, so it
 * is rolled back. init must run before the first getInstance, because the helper is built from
 * appContext only at that moment.
 */
package com.lanrato.riversdk.core.logupload.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LogDao {

    public static final String TAG = "LogDao";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile LogDao instance = null;

    private static UploadDbHelper dbHelper ;
    private static Context appContext  = null;


    /**
     * Zero-length array used only as the monitor for insert and update calls.
     */
    private static final byte[] lock = new byte[0];

    private LogDao(){
    }

    /**
     * Keeps the application context, not the passed one; calling init after the first getInstance
     * does not affect the helper already created.
     */
    public static void init(Context context){
        appContext = context.getApplicationContext();
    }

    public static  LogDao getInstance(){

        if(instance == null){
            synchronized(LogDao.class){
                if(instance == null){
                    // The helper is set before the volatile instance, so a thread that sees the
                    // instance also sees the helper.
                    dbHelper = new UploadDbHelper(appContext);
                    instance = new LogDao();
                }
            }
        }
        return instance;
    }


    /**
     * count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even when
     * nothing matches; true means no row has this path.
     */
    public boolean isNotRecorded(String filePath)
    {
        String sql = "select count(*) from " + UploadDbHelper.TABLE_NAME + " where filePath=?";
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{filePath});
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        if(result == 0)
            return true;
        else
            return false;
    }


    /**
     * Column order must match the values array; a swallowed SQLException leaves no row, although
     * the caller's in-memory info is already set.
     */
    public void insertRecord(UploadInfo uploadInfo) {
        synchronized (lock) {
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            sqliteDatabase.beginTransaction();
            try{

                sqliteDatabase.execSQL("insert into "+ UploadDbHelper.TABLE_NAME +"(uploadId, token, finishedParts, totalParts, fileName, filePath, fileSize, mode) values (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{uploadInfo.getUploadId(), uploadInfo.getToken(), uploadInfo.getFinishedParts(), uploadInfo.getTotalParts(),
                                uploadInfo.getFileName(), uploadInfo.getFilePath(), uploadInfo.getFileSize(), uploadInfo.getMode()});
                sqliteDatabase.setTransactionSuccessful();
            }catch (SQLException e){
                e.printStackTrace();
            }finally {
                sqliteDatabase.endTransaction();
            }
        }
    }

    /**
     * Only the first row with this path is returned, or null if none; cursor indexes 0 to 7 follow
     * the select list and the constructor order.
     */
    public UploadInfo findRecord(String filePath) {
        String sql = "select uploadId, token, finishedParts, totalParts, fileName, filePath, fileSize, mode from " + UploadDbHelper.TABLE_NAME + " where filePath = ?";
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{filePath});
        UploadInfo uploadInfo = null;
        if (cursor.moveToNext()) {
            uploadInfo = new UploadInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                    cursor.getLong(6), cursor.getInt(7));
        }
        cursor.close();
        return uploadInfo;
    }

    /**
     * Updates every row with this uploadId inside a transaction.
     */
    public void updateFinishedParts(String uploadId, int finishedParts) {

        synchronized (lock) {
            String sql = "update " + UploadDbHelper.TABLE_NAME + " set finishedParts  = ? where uploadId =?";
            Object param[] = {finishedParts, uploadId};
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            sqliteDatabase.beginTransaction();
            try{
                sqliteDatabase.execSQL(sql,param);
                sqliteDatabase.setTransactionSuccessful();
            }catch (SQLException e){
                e.printStackTrace();
            }finally {
                sqliteDatabase.endTransaction();
            }
        }
    }


    public void updateToken(String uploadId, String token) {

        synchronized (lock) {
            String sql = "update " + UploadDbHelper.TABLE_NAME + " set token  = ? where uploadId =?";
            Object param[] = {token, uploadId};
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            sqliteDatabase.beginTransaction();
            try{
                sqliteDatabase.execSQL(sql,param);
                sqliteDatabase.setTransactionSuccessful();
            }catch (SQLException e){
                e.printStackTrace();
            }finally {
                sqliteDatabase.endTransaction();
            }
        }
    }


    /**
     * Catches any exception, not just SQLException, and rolls the delete back.
     */
    public void deleteRecord(String uploadId)
    {
        SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
        sqliteDatabase.beginTransaction();
        try{
            sqliteDatabase.delete(UploadDbHelper.TABLE_NAME, " uploadId = ?", new String[]{uploadId});
            sqliteDatabase.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            sqliteDatabase.endTransaction();
        }
    }


    /**
     * No order clause, so rows come in SQLite's order; an empty table gives an empty list, not
     * null.
     */
    public List<UploadInfo> listRecords(){
        List<UploadInfo> records  = new ArrayList<UploadInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select " +
                "uploadId, token, finishedParts, totalParts," +
                " fileName, filePath, fileSize, mode from " + UploadDbHelper.TABLE_NAME, null);
        while (cursor.moveToNext()) {
            UploadInfo uploadInfo = new UploadInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                    cursor.getLong(6), cursor.getInt(7));
            records.add(uploadInfo);
        }
        cursor.close();
        return records;

    }


    public void close()
    {
        dbHelper.close();
    }
}
