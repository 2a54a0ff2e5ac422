/*
 * Opens the "jjdd_photo" SQLite database and keeps one writable handle that all helper methods
 * use. DBChat creates the ChatInfo table on first open. On a version change it drops and recreates
 * that table, so stored messages are lost. insertOrReplace copies the id of any row with the same
 * m_id onto the entry before writing it, and queryById maps matching rows to ChatInfo objects.
 */
package com.caltatec.msg.domian;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltatec.photo.domian.Entry;
import com.caltatec.photo.domian.EntrySchema;

import java.util.ArrayList;

public class ChatContentProvider {
	public DBChat mDbChat;
	SQLiteDatabase mDb;
	String mDBName = "jjdd_photo";
	int mVersion = 6;
	public ChatContentProvider(Context client) {
		mDbChat = new DBChat(client, mDBName, null, mVersion);
		// Opening here runs onCreate or onUpgrade at construction time.
		mDb = mDbChat.getWritableDatabase();
	}

	public class DBChat extends SQLiteOpenHelper {
		public DBChat(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			EntrySchema chatInfoTab = ChatInfo.SCHEMA;
			chatInfoTab.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			EntrySchema chatInfoTab = ChatInfo.SCHEMA;
			chatInfoTab.dropTables(db);
			chatInfoTab.createTables(db);
		}

		/**
		 * args must hold the m_id to match; entry's id is overwritten with the id read for that
		 * match.
		 */
		public long insertOrReplace(Entry entry, String[] args) {
			EntrySchema schema = ChatInfo.SCHEMA;
			ChatInfo chatEntry = new ChatInfo();
			String where = " m_id=? ";
			schema.query(mDb, where, chatEntry, args);
			entry.id = chatEntry.id;
			return schema.insertOrReplace(mDb, entry);
		}

			
		public ArrayList<ChatInfo> queryById(String where, String[] selectArgs, String orderBy) {
			ArrayList<ChatInfo> photoList = new ArrayList<ChatInfo>();
			EntrySchema schema = ChatInfo.SCHEMA;
			Cursor cursor = null;
			try {
				cursor = schema.query(mDb, where, selectArgs, null, null,
						orderBy);
				// A null cursor yields null, not an empty list; later errors are only logged and
				// the rows read so far are returned.
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					ChatInfo photoEntry = new ChatInfo();
					schema.cursorToObject(cursor, photoEntry);
					photoList.add(photoEntry);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return photoList;
		}
	}
	
	
}
