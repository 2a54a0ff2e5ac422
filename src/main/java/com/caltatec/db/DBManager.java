/*
 * Stores crash logs in log_table through DBHelper. insertOneLog, updateOneLog and getOneLog each
 * call open() and then close(), and close also clears the static instance, so Instance() returns
 * null after any of them until a new DBManager is built. getAllUnHandlerLogs does not open the
 * database itself. It needs a prior open() and a cursor the caller reads before any close().
 */
package com.caltatec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caltatec.consts.IntPools;

public class DBManager implements SQL
{
    /**
     * Set by the most recent constructor call and cleared by close(); it is not created on demand.
     */
    private static DBManager sInstance = null;

    private SQLiteDatabase mDb;
    private DBHelper mDbHelper;
    private Context mContext;
    public static DBManager Instance()
    {
        return sInstance;
    }

    public DBManager(Context context) {
        sInstance = this;
        mContext = context;
    }

    /**
     * Lazily builds the helper for file jjdd.db at schema version 1 and opens a writable handle,
     * so repeated calls reuse the same handle.
     */
    public void open() throws SQLException
    {
        if(mDbHelper==null){
            mDbHelper = new DBHelper(mContext, "jjdd.db", null, 1);
        }
        if(mDb==null){
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Clears the handle and the static instance, so the next open() starts again from a new
     * helper.
     */
    public void close()
    {
        if(mDbHelper!=null){
            mDbHelper.close();
        }
        mDbHelper = null;
        mDb = null;
        sInstance = null;
    }

    /**
     * 插入一条错误日志记录
     * @param mMsgs
     * @param mStackStr
     * @param mPhoneStr
     */
    public void insertOneLog(String mMsgs, String mStackStr, String mPhoneStr) {
        // Duplicates are judged on error type and stack text only, so the same crash reported from
        // two phones is stored once, with the first phone's info.
        if(getOneLog(mMsgs, mStackStr)){
            return;
        }else {
            open();
            ContentValues initialValues = new ContentValues();
            initialValues.put("log_error_type", mMsgs);
            initialValues.put("log_error_content", mStackStr);
            initialValues.put("log_phone_info", mPhoneStr);
            // Every new row starts as pending (0) and is picked up by getAllUnHandlerLogs until
            // updateOneLog marks it.
            initialValues.put("log_status", IntPools.mNeedUpload);
            mDb.insert("log_table", "_id", initialValues);
            close();
        }
    }

    /**
     * 更新处理状态为已处理
     */
    public void updateOneLog(String mMsgs, String mStackStr, String mPhoneStr){
        open();
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("log_status", IntPools.mHasUpload);
        // Marks every row equal on all three columns as handled (1); a call with a different phone
        // string than the one stored matches nothing.
        mDb.update("log_table",mContentValues,"log_error_type= ? and "+"log_error_content= ? and " + "log_phone_info= ?",
                new String[] {String.valueOf(mMsgs), String.valueOf(mStackStr), String.valueOf(mPhoneStr)});
        close();
    }

    /**
     * 查询是否已存在该日志
     * @param mMsgs
     * @param mStackStr
     */
    public boolean getOneLog(String mMsgs, String mStackStr){
        open();
        Cursor mCursor= mDb.query("log_table", new String[] {
                "log_error_type",}, "log_error_type= ? and " +"log_error_content= ?",
                new String[] {String.valueOf(mMsgs), String.valueOf(mStackStr)},null,null,null);
        boolean mFlag = false;
        // moveToFirst is true exactly when at least one matching row exists; the cursor is closed
        // before the database.
        if( mCursor != null ){
            mFlag = mCursor.moveToFirst();
            mCursor.close();
        }
        close();
        return mFlag;
    }

    /**
     * 获取全部本地未处理的日志
     * @return
     */
    public Cursor getAllUnHandlerLogs(){
        // The pending status is concatenated into the selection. The returned cursor stays open
        // and must be closed by the caller, and mDb is null unless open() ran first.
        return mDb.query("log_table", new String[] {"log_error_type","log_error_content","log_phone_info"}, "log_status= "+IntPools.mNeedUpload,null,null,null,null);
    }
}
