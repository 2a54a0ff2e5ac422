/*
 * Creates and rebuilds the SQLite schema from the statements in SQL. On first open the four fixed
 * tables are created inside one transaction, and any upgrade drops and recreates them, discarding
 * their rows. Per-conversation tables are made on demand by createTable, which then records each
 * new table name through StringPools.mDBManager.
 */
package com.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.conts.StringPools;
import com.caltatec.chat.Chat;
import com.solnevel.framework.util.Trace;

/**
 * 
 * @Description: 数据库建表与升级
 * 
 */

public class DBHelper extends SQLiteOpenHelper implements SQL {

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		createTables(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		// Both branches drop and recreate the tables, so every old version is treated the same
		// way.
		switch (oldVersion) {
		case 1:
			dropTables(db);
			createTables(db);
			break;
		default:
			dropTables(db);
			createTables(db);
			break;
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.setVersion(newVersion);
	}

	public void createTables(SQLiteDatabase db) {
		db.execSQL(CREATE_CHAT_LIST_TABLE);
		db.execSQL(CREATE_MESSAGE_LIST_TABLE);
		db.execSQL(CREATE_DETAIL_TABLE);
		db.execSQL(CREATE_LOG_TABLE);
	}

	public void createTable(SQLiteDatabase db, String tableName) {
		Trace.i(Chat.TAG, "Create table Name:" + tableName);
		db.execSQL("create table if not exists " + quoteIdentifier(tableName) + (CREATE_CHAT_TABLE));
		StringPools.mDBManager.insertOneDetailTable(tableName);
	}

	public void dropTable(SQLiteDatabase db, String table) {
		db.execSQL(String.format(DROP_TABLE, quoteIdentifier(table)));
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b";
		// names with spaces or SQL keywords then still work as table names.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Drops only the four fixed tables; per-conversation tables made by createTable stay in place.
	 */
	public void dropTables(SQLiteDatabase db) {
		db.execSQL(String.format(DROP_TABLE, CHAT_LIST_TABLE));
		db.execSQL(String.format(DROP_TABLE, MESSAGE_LIST_TABLE));
		db.execSQL(String.format(DROP_TABLE, DETAIL_TABLE));
		db.execSQL(String.format(DROP_TABLE, LOG_TABLE));
	}

}
