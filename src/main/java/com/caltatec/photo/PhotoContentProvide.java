/*
 * Stores local album entries, friend-group entries and chat records in one SQLite database and
 * reads them back. The constructor opens the database through the inner helper DBPhoto and keeps
 * the writable handle in mDb. Every DBPhoto data method runs against that shared handle, not the
 * database object passed to onCreate or onUpgrade. The insertOrReplace variants first look up an
 * existing row by a key column and copy its id into the new entry before writing. The list queries
 * turn each cursor row into a new entry object and close the cursor in finally.
 */
package com.caltatec.photo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltatec.Common;
import com.caltatec.msg.domian.ChatInfo;
import com.caltatec.photo.domian.Entry;
import com.caltatec.photo.domian.EntrySchema;
import com.caltatec.photo.domian.GroupListEntry;
import com.caltatec.photo.domian.PhotoEntry;

import java.util.ArrayList;

/**
 * 本地相册数据库管理类
 */
public class PhotoContentProvide {
	String mDBName = "jjdd_photo";// 数据库名
	/**
	 * Raising this number above the version already stored on the device makes the helper run
	 * onUpgrade when the database is opened, and onUpgrade wipes all three tables.
	 */
	int mVersion = 8;// 表升级版本
	public DBPhoto mDbPhoto;
	SQLiteDatabase mDb;

	public PhotoContentProvide(Context client) {
		//创建数据库和获得实例
		mDbPhoto = new DBPhoto(client, mDBName, null, mVersion);
		// getWritableDatabase creates or upgrades the database here, so onCreate or onUpgrade has
		// run before any DBPhoto method reads mDb.
		mDb = mDbPhoto.getWritableDatabase();
	}

	/**
	 * 本地相册表格创建类(继承自SQLiteOpenHelper类)
	 */
	public class DBPhoto extends SQLiteOpenHelper {

		public DBPhoto(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//创建数据库的3张表
			EntrySchema entry = PhotoEntry.SCHEMA;
			EntrySchema groupEntry = GroupListEntry.SCHEMA;
			EntrySchema chatInfoTab = ChatInfo.SCHEMA;
			// Creates the chat table, then the group table, then the photo table, all in the same
			// database file.
			chatInfoTab.createTables(db);
			groupEntry.createTables(db);
			entry.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//数据库升级
			EntrySchema entry = PhotoEntry.SCHEMA;
			EntrySchema groupEntry = GroupListEntry.SCHEMA;
			EntrySchema chatInfoTab = ChatInfo.SCHEMA;
			// The upgrade keeps no data: each table is dropped and then recreated empty, so every
			// stored photo, group and chat row is lost whenever the version rises.
			chatInfoTab.dropTables(db);
			chatInfoTab.createTables(db);
			groupEntry.dropTables(db);
			groupEntry.createTables(db);
			entry.dropTables(db);
			entry.createTables(db);
		}

		// 插入本地相册栏目列表
		public long insertEntry(Entry entry) {
			EntrySchema schema = PhotoEntry.SCHEMA;
			// Always writes through the PhotoEntry schema, whatever subclass of Entry is passed
			// in.
			return schema.insertOrReplace(mDb, entry);
		}

		/**
		 * 查询本地数据库
		 * @param schema
		 * @return
		 */
		public Cursor queryAll(EntrySchema schema) {
			return schema.queryAll(mDb);
		}
		/**
		 * 数据库删除
		 * @param where
		 * @param selectionArgs
		 * @param schema
		 */
		public boolean deleteById(String where, String[] selectionArgs,
				EntrySchema schema) {
			return schema.deleteWithId(mDb, where, selectionArgs);
		}

		/*
		 * 查询本地相册栏目是否存在，存在则替换，不存在则插入
		 */
		public long insertOrReplace(Entry entry, String[] selectionArgs) {
			EntrySchema schema = PhotoEntry.SCHEMA;
			PhotoEntry mPhotoEntry = new PhotoEntry();
			// If a row matches the single p_id placeholder, query fills mPhotoEntry from it. Its
			// id is then copied into entry so that insertOrReplace overwrites that row instead of
			// adding a second one. selectionArgs must hold exactly one value.
			schema.query(mDb, " p_id=? ", mPhotoEntry, selectionArgs);
			entry.id = mPhotoEntry.id;
			return schema.insertOrReplace(mDb, entry);
		}
		
		/*
		 * 查询好友列表栏目是否存在，存在则替换，不存在则插入
		 */
		public long insertOrReplaceGroup(Entry entry, String[] selectionArgs) {
			EntrySchema schema = GroupListEntry.SCHEMA;
			GroupListEntry mPhotoEntry = new GroupListEntry();
			// Works like insertOrReplace above, but matches the group_id column of the group
			// table.
			schema.query(mDb, " group_id=? ", mPhotoEntry, selectionArgs);
			entry.id = mPhotoEntry.id;
			return schema.insertOrReplace(mDb, entry);
		}
		
		/**
		 * 插入/修改 聊天记录
		 * @param entry
		 * @param selectionArgs
		 * @return
		 */
		public long insertOrReplaceChatInfo(Entry entry, String[] selectionArgs) {
			Common.logD("chat", "insertOrReplaceChatInfo");
			EntrySchema schema = ChatInfo.SCHEMA;
			ChatInfo chatEntry = new  ChatInfo();
			// Works the same way for chat records, matching on the m_id column.
			schema.query(mDb, " m_id=? ", chatEntry, selectionArgs);
			entry.id = chatEntry.id;
			return schema.insertOrReplace(mDb, entry);
		}
		
		
		/**
		 * 根据相册栏目id查询本地相册栏目是否存在
		 * @param selectionArgs
		 * @param where
		 * @param entry
		 * @return
		 */
		public boolean queryByPid(String[] selectionArgs,String where,Entry entry){
			EntrySchema schema = PhotoEntry.SCHEMA;
			// The caller supplies the whole where clause. The result is the schema query's
			// boolean, and a match fills entry.
			return schema.query(mDb, where, selectionArgs, entry);
		}
		
		/**
		 * 根据条件查询分组列表
		 * @param selection
		 * @param selectionArgs
		 * @param orderBy
		 * @return
		 */
		public ArrayList<GroupListEntry>  queryGroupById(String selection,String[] selectionArgs, String orderBy){
			ArrayList<GroupListEntry> photoList = new ArrayList<GroupListEntry>();
			EntrySchema schema = GroupListEntry.SCHEMA;
			Cursor cursor = null;
			try{
				cursor = schema.query(mDb,selection, selectionArgs, null, null, orderBy);	
				// Returns null when no cursor is obtained and an empty list when the query matches
				// nothing. If an exception occurs mid-loop, the rows read so far are returned.
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					GroupListEntry photoEntry = new GroupListEntry();
					schema.cursorToObject(cursor, photoEntry);
					photoList.add(photoEntry);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return photoList;
		}
		/**
		 * 根据条件查询本地相册栏目
		 * @param selection
		 * @param selectionArgs
		 * @param orderBy
		 * @return
		 */
		public ArrayList<PhotoEntry>  queryById(String selection,String[] selectionArgs, String orderBy){
			ArrayList<PhotoEntry> photoList = new ArrayList<PhotoEntry>();
			EntrySchema schema = PhotoEntry.SCHEMA;
			Cursor cursor = null;
			try{
				cursor = schema.query(mDb,selection, selectionArgs, null, null, orderBy);	
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					PhotoEntry photoEntry = new PhotoEntry();
					schema.cursorToObject(cursor, photoEntry);
					photoList.add(photoEntry);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return photoList;
		}
		
		/**
		 * 执行count数据库语句
		 * @param tablesName
		 * @return
		 */
		public long getCount(String tablesName) {
			// Stays 0 when the query throws. tablesName is pasted directly into the SQL text, so
			// it must be a bare table name.
			long length = 0;
			try {
				//执行语句
				String sql = "select count(*) from " + tablesName;
				Cursor c = mDb.rawQuery(sql,null);
				c.moveToFirst();
				length =  c.getLong(0);
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return length;
			
		}
		/**
		 * 执行sql语句查询聊天记录
		 * @param sql
		 * @param selectionArgs
		 * @return
		 */
		public ArrayList<ChatInfo>  queryChatInfoById(String sql, String[] selectionArgs){
			ArrayList<ChatInfo> photoList = new ArrayList<ChatInfo>();
			EntrySchema schema = ChatInfo.SCHEMA;
			Cursor cursor = null;
			try{
				cursor = schema.execSql(mDb, sql, selectionArgs);
				if (cursor == null) {
					return null;
				}
				while (cursor.moveToNext()) {
					ChatInfo photoEntry = new ChatInfo();
					// Columns are read by position, so the caller's sql must select in this order:
					// 0 content, 1 fId, 2 mId, 3 time, 5 senderId, 6 sendStatus, 7 status, 8
					// msgType, 9 voiceNum, 10 id.
					photoEntry.content = cursor.getString(0);
					photoEntry.fId = cursor.getString(1);
					photoEntry.id = cursor.getLong(10);
					photoEntry.mId = cursor.getString(2);
					photoEntry.time = cursor.getString(3);
					photoEntry.senderId = cursor.getString(5);
					photoEntry.sendStatus = cursor.getLong(6);
					photoEntry.status = cursor.getInt(7);
					photoEntry.msgType = cursor.getInt(8);
					photoEntry.voiceNum = cursor.getInt(9);
					photoList.add(photoEntry);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return photoList;
		}
		
		/**
		 * 清除所有相册数据
		 */
		public void delAll(){
			EntrySchema schema = PhotoEntry.SCHEMA;
			// Empties the whole photo table through the schema; the group and chat tables are
			// untouched.
			schema.deleteAll(mDb);
		}
		
		/**
		 * 清除所有聊天记录
		 */
		public void delAllChatInfo(){
			EntrySchema schema = ChatInfo.SCHEMA;
			schema.deleteAll(mDb);
		}
		
	}
	
}
