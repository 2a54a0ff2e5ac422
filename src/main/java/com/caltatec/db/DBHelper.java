/*
 * SQLiteOpenHelper for the local error log store: it creates log_table on first open, and on a
 * version change it either keeps the table (coming from version 1) or drops and recreates it. Both
 * callbacks run their schema work inside a transaction.
 */
package com.caltatec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltatec.util.log.Trace;

public class DBHelper extends SQLiteOpenHelper implements SQL
{
    private static final String TAG = "DBHelper";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        Trace.d(TAG,"Enter OnCreate");
        // Creation runs in a transaction, so the table exists only if createTables finishes and
        // the transaction is marked successful.
        sqLiteDatabase.beginTransaction();
        createTables(sqLiteDatabase);
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * 创建表
     * @param db
     */
    private void createTables(final SQLiteDatabase db)
    {
        //创建本地错误日志表
        db.execSQL("create table if not exists log_table (_id Integer primary key autoincrement not null, log_phone_info varchar(200),log_error_type varchar(200),log_error_content varchar(500),log_status int(5))");
    }

    /**
     * 删除表
     * @param db
     */
    private void dropTables(final SQLiteDatabase db)
    {
        //删除本地错误日志表
        String r1 = String.format("DROP TABLE IF EXISTS %1$s", "log_table");
        // IF EXISTS lets the drop succeed even when log_table was never created.
        db.execSQL(r1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Trace.d(TAG,"Enter OnUpdate");
        db.beginTransaction();
        // Moving up from version 1 leaves the table and its rows untouched; any other old version
        // loses every stored log, because the table is dropped and rebuilt empty.
        switch (oldVersion)
        {
            case 1:
                Trace.d(TAG,"Hi, I'm version 1");
                break;

            default:
                dropTables(db);
                createTables(db);
                break;
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Writes newVersion into the database header after the transaction has ended.
        db.setVersion(newVersion);
    }

}
