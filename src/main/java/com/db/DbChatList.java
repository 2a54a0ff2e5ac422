package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.conts.StringPools;
import com.entity.ChatEntity;
import com.caltatec.MyApp;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.solnevel.framework.util.Trace;
import com.util.UtilParser;

import java.util.ArrayList;

/**
 * 
 * @Description:封装对聊天列表操作
 */

public class DbChatList implements SQL {
	/**
	 * The four keys identify one conversation row; the placeholder order must match ClWhereValue.
	 */
	public static final String ClWhere = "event_id=?" + " AND "
			+ CL_PUBLISH_UID + "=?" + " AND " + CL_CHAT_UID + "=?" + " AND " + CL_EVENT_TYPE + "=?";

	/**
	 * event_type is bound as text; the INTEGER affinity of the column makes "2" match a stored 2.
	 */
	public static final String[] ClWhereValue(ChatEntity mEntity) {
		return new String[] { mEntity.event_id, mEntity.publish_uid,
				mEntity.chat_uid,String.valueOf(mEntity.event_type) };
	}

	public static final String[] ClWhereValue(ChatListEntity mEntity) {
		return new String[] { mEntity.event_id, mEntity.publish_uid,
				mEntity.chat_uid,String.valueOf(mEntity.event_type) };
	}

	/**
	 * 更新某一聊天列表的未读消息数
	 * 
	 * @param mDb
	 * @param mEntity
	 */
	public static void updateOneChatList(SQLiteDatabase mDb,
			ChatListEntity mEntity) {
		ContentValues values = new ContentValues();
		values.put(CL_UNREAD,mEntity.unread);
		int m = mDb.update(SQL.CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(mEntity));
		Trace.i(SQL.TAG, "Update one chat list. "+m);

	}

	/**
	 * 更新某一聊天内容
	 * 
	 * @param mDb
	 * @param mEntity
	 */
	public static void updateOneChatList(SQLiteDatabase mDb,ChatEntity mEntity) {
		// A null entity writes nothing, and no row is inserted when none matches.
		if (mEntity != null) {
			ContentValues values = new ContentValues();

			if (!TextUtils.isEmpty(mEntity.content)) {
				values.put(CL_CONTENT, mEntity.content.toString());
			} 
			values.put(CL_TYPE,mEntity.type);
			// An empty mtime falls back to ctime so the list still has a sort time.
			if (!TextUtils.isEmpty(mEntity.mtime)) {
				values.put(CL_MTIME, mEntity.mtime);
			} else {
				values.put(CL_MTIME, mEntity.ctime);
			}
			// Reading a conversation clears its unread count and wait-reply flag.
			values.put(CL_UNREAD, 0);
			values.put(CL_Is_Wait_Reply, 0);

			mDb.update(SQL.CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(mEntity));
		}
	}

	/**
	 * 得到一个聊天列表的内容
	 * 
	 * @param mDb
	 * @param mEntity
	 * @return
	 */
	public static ChatListEntity getOneChatList(SQLiteDatabase mDb,
			ChatListEntity mEntity) {

		// Returns null when no row matches or when any read throws.
		ChatListEntity mChat = null;
		try {
			Cursor cursor = mDb.rawQuery("select * from "
					+ CHAT_LIST_TABLE + " where " + ClWhere, ClWhereValue(mEntity));
			if (cursor != null && cursor.moveToFirst()) {
				mChat = new ChatListEntity();

				// event_type, show_gift and is_wait_reply are not read here and stay at their
				// defaults.
				mChat.event_id = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_ID));
				mChat.publish_uid = cursor.getString(cursor
						.getColumnIndex(CL_PUBLISH_UID));
				mChat.chat_uid = cursor.getString(cursor
						.getColumnIndex(CL_CHAT_UID));
				mChat.nickname = UtilParser.bornSpan(cursor
						.getString(cursor.getColumnIndex(CL_NICKNAME)),
						MyApp.gApp);
				mChat.face_url = cursor.getString(cursor
						.getColumnIndex(CL_FACE_URL));
				mChat.content = UtilParser.bornSpan(cursor.getString(cursor
						.getColumnIndex(CL_CONTENT)),MyApp.gApp);
				mChat.event_title = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_TITLE));
				mChat.event_status = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_STATUS));
				mChat.mtime = cursor.getString(cursor
						.getColumnIndex(CL_MTIME));
				mChat.is_jump_home_ta = cursor.getInt(cursor
						.getColumnIndex(CL_IsJumpHomeTA));
				mChat.is_jump_home_me = cursor.getInt(cursor
						.getColumnIndex(CL_IsJumpHomeME));
				mChat.unread = cursor.getInt(cursor
						.getColumnIndex(CL_UNREAD));
				mChat.is_vip = cursor.getInt(cursor
						.getColumnIndex(CL_Is_Vip));
				mChat.lock_txt = cursor.getString(cursor
						.getColumnIndex(CL_Is_Lock_Text));
				mChat.lock_url = cursor.getString(cursor
						.getColumnIndex(CL_Is_Lock_Url));
				mChat.type = cursor.getInt(cursor
						.getColumnIndex(CL_TYPE));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			mChat = null;
		}

		return mChat;
	}


	/**
	 * 批量插入或更新聊天列表
	 * 
	 * @param mDb
	 * @param mEntity
	 */
	public static void insertOrUpdateChatLists(SQLiteDatabase mDb,
			ArrayList<ChatListEntity> mEntity) {
		// The catch is outside the loop, so one failing item, such as a null nickname or content,
		// stops all items after it.
		try {
			ChatListEntity item;
			for (int i = 0; i < mEntity.size(); i++) {
				item = mEntity.get(i);
				// Called for its side effect: creates the item's message table if it is missing.
				bornTableName(item.event_id,item.publish_uid,item.chat_uid,item.event_type);
				ContentValues values = new ContentValues();
				values.put(SQL.CL_EVENT_ID, item.event_id);
				values.put(SQL.CL_PUBLISH_UID, item.publish_uid);
				values.put(SQL.CL_CHAT_UID, item.chat_uid);
				values.put(SQL.CL_EVENT_TYPE, item.event_type);
				values.put(SQL.CL_ShowGift, item.index_show_gift);
				values.put(SQL.CL_NICKNAME, item.nickname.toString());
				values.put(SQL.CL_FACE_URL, item.face_url);
				values.put(SQL.CL_CONTENT, item.content.toString());
				values.put(SQL.CL_EVENT_TITLE, item.event_title);
				values.put(SQL.CL_EVENT_STATUS, item.event_status);
				values.put(SQL.CL_UNREAD, item.unread);
				values.put(SQL.CL_Is_Vip, item.is_vip);
				values.put(SQL.CL_Is_Wait_Reply, item.wait_reply);
				values.put(SQL.CL_MTIME, item.mtime);
				values.put(SQL.CL_TYPE, item.type);
				values.put(SQL.CL_IsJumpHomeTA, item.is_jump_home_ta);
				values.put(SQL.CL_IsJumpHomeME, item.is_jump_home_me);
				values.put(SQL.CL_IsJumpHomeME, 1);

				// Existence check first: the table has no unique key, so a bare insert would
				// duplicate the conversation.
				Cursor cursor = mDb.rawQuery("select * from "+ SQL.CHAT_LIST_TABLE + " where " +ClWhere,ClWhereValue(item));
				if (cursor.moveToFirst()) {
					Trace.i(Chat.TAG, "Update one chatlist.");
					mDb.update(CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(item));
				} else {
					mDb.insert(SQL.CHAT_LIST_TABLE, null,values);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void updateOneChatList(SQLiteDatabase mDb, String lockTxt,
			String lockUrl, ChatListEntity mEntity, int isLock) {

		ContentValues values = new ContentValues();
		values.put(CL_Is_Lock_Text,lockTxt);
		values.put(CL_Is_Lock_Url,lockUrl);
		values.put(CL_Is_Lock,isLock);

		mDb.update(SQL.CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(mEntity));
	}
	/**
	 * 清空未读消息数
	 * @param mDb
	 * @param mEntity
	 */
	public static void clearMsgInOneChatList(SQLiteDatabase mDb,
			ChatListEntity mEntity) {
		ContentValues values = new ContentValues();

		values.put(CL_UNREAD, 0);

		mDb.update(SQL.CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(mEntity));
	}
	public static void clearMsgInOneChatList(SQLiteDatabase mDb,
			ChatEntity mEntity) {
		ContentValues values = new ContentValues();

		values.put(CL_UNREAD, 0);

		mDb.update(SQL.CHAT_LIST_TABLE, values, ClWhere,ClWhereValue(mEntity));
	}
	

	/***
	 * 从数据库中按mtime降序获取聊天列表项
	 * 
	 * @param mDb
	 * @param mtime
	 * @return
	 */
	public static ArrayList<ChatListEntity> getSomeChatList(SQLiteDatabase mDb,
			String mtime) {
		Trace.i(Chat.TAG, "Query mtime: "+mtime);
		// A null database gives null; no matching rows give an empty list.
		if (mDb == null) {
			return null;
		}
		// mtime-desc
		String sql = "select * from " + SQL.CHAT_LIST_TABLE + " WHERE "
				+ CL_MTIME + ">=?" + " order by mtime DESC limit 0,?";

		// At most 1000 rows are returned.
		Cursor cursor = mDb.rawQuery(sql, new String[] { mtime,
				String.valueOf(1000) });
		ArrayList<ChatListEntity> mChats = new ArrayList<ChatListEntity>();
		if (cursor != null && cursor.moveToFirst()) {
			ChatListEntity mChat;
			do {
				mChat = new ChatListEntity();
				mChat.event_id = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_ID));
				mChat.publish_uid = cursor.getString(cursor
						.getColumnIndex(CL_PUBLISH_UID));
				mChat.chat_uid = cursor.getString(cursor
						.getColumnIndex(CL_CHAT_UID));
				mChat.event_type = cursor.getInt(cursor
						.getColumnIndex(CL_EVENT_TYPE));
				mChat.index_show_gift = cursor.getInt(cursor
						.getColumnIndex(CL_ShowGift));
				mChat.nickname = UtilParser.bornSpan(cursor
						.getString(cursor.getColumnIndex(CL_NICKNAME)),MyApp.gApp);
				mChat.face_url = cursor.getString(cursor
						.getColumnIndex(CL_FACE_URL));
				mChat.content = UtilParser.bornSpan(cursor.getString(cursor
						.getColumnIndex(CL_CONTENT)),MyApp.gApp);
				mChat.event_title = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_TITLE));
				mChat.event_status = cursor.getString(cursor
						.getColumnIndex(CL_EVENT_STATUS));
				mChat.mtime = cursor.getString(cursor
						.getColumnIndex(CL_MTIME));
				mChat.is_jump_home_ta = cursor.getInt(cursor
						.getColumnIndex(CL_IsJumpHomeTA));
				mChat.is_jump_home_me = cursor.getInt(cursor
						.getColumnIndex(CL_IsJumpHomeME));
				mChat.unread = cursor.getInt(cursor
						.getColumnIndex(CL_UNREAD));
				mChat.is_vip = cursor.getInt(cursor
						.getColumnIndex(CL_Is_Vip));
				mChat.wait_reply = cursor.getInt(cursor
						.getColumnIndex(CL_Is_Wait_Reply));
				mChat.type = cursor.getInt(cursor
						.getColumnIndex(CL_TYPE));
				mChats.add(mChat);
			} while (cursor.moveToNext());
		}
		cursor.close();
		Trace.i(SQL.TAG, "mChats.size(): "+mChats.size());
		return mChats;
	}
	/**
	 * 添加一条聊天记录至数据库
	 * 
	 * @param isAdd
	 *            表示是否需要添加消息，有可能仅需更新数据库，不需添加消息
	 */
	public static void insertOrUpdateChatList(SQLiteDatabase db,ChatEntity mEntity, boolean isAdd) {
		try {
			// 查询聊天列表是否存在，如果存在修改，否则添加
			Trace.i(Chat.TAG, "where: "+ClWhere);
			Cursor cursor = db.rawQuery("select * from " + CHAT_LIST_TABLE + " where " + ClWhere, ClWhereValue(mEntity));
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues values = new ContentValues();

				if (!TextUtils.isEmpty(mEntity.content)) {
					values.put(CL_CONTENT, mEntity.content.toString());
				}
				// Adds one to the stored count, e.g. 2 becomes 3; with isAdd false the count is
				// left as it is.
				if (isAdd) {
					values.put(CL_UNREAD,
							cursor.getInt(cursor.getColumnIndex(CL_UNREAD)) + 1);
					Trace.i(Chat.TAG,"_________"+values.getAsInteger(CL_UNREAD));
				}
				values.put(CL_Is_Vip,mEntity.is_vip);
				values.put(CL_MTIME,mEntity.mtime);
				Trace.i(Chat.TAG, "Insert one data mEntity.mtime: "+mEntity.mtime);
				values.put(CL_TYPE,mEntity.type);
				values.put(CL_IsJumpHomeTA,mEntity.is_jump_home);
				values.put(CL_IsJumpHomeME,mEntity.is_jump_home);
				values.put(CL_FACE_URL,mEntity.face_url);
				//更新ChatList表
				int m = db.update(CHAT_LIST_TABLE, values,ClWhere,ClWhereValue(mEntity));
				Trace.i(Chat.TAG, "Update one chatlist item data: row: "+m);
				// 更新动态表Table中用户的头像
				String name = bornTableName(mEntity);
				Trace.i(Chat.TAG, "bornTableName name: "+name);
				updateEventUserFace(db, name, mEntity.chat_uid, mEntity.face_url);
			} else {
				// A new conversation always starts with unread 1, whatever isAdd is.
				db.insert(CHAT_LIST_TABLE, null, bornCLItemValues(mEntity));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新动态表Table中用户的头像
	 * 
	 * @param mTable
	 * @param mChatUid
	 * @param mFace
	 */
	public static void updateEventUserFace(SQLiteDatabase mDb, String mTable,
			String mChatUid, String mFace) {
		ContentValues values = new ContentValues();
		values.put(CC_SEND_FACE, mFace);
		// The table name comes from ids, so it is quoted; every row sent by mChatUid gets the new
		// face.
		mDb.update(quoteIdentifier(mTable), values, CC_SEND_UID+" =?",
				new String[] { mChatUid });
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * 通过聊天信息，产生消息表名称
	 * 
	 * @param mEntity
	 * @return
	 */
	public static String bornTableName(ChatEntity mEntity) {

		// For example, ids "12", "7", "9" and type 2 give "C_12_7_9_2". The table is created if it
		// does not exist.
		String name = "C_" + mEntity.event_id + "_" + mEntity.publish_uid + "_" + mEntity.chat_uid+ "_" + mEntity.event_type;

		if (!StringPools.mDBManager.tableIsExist(name)) {

			StringPools.mDBManager.creatTable(name);
		}
		Trace.i(Chat.TAG,"Insert "+name+"one row and Infect row: ");
		return name;
	}
	public static String bornTableName(ChatListEntity entity) {

		String name = "C_" + entity.event_id + "_" + entity.publish_uid + "_" + entity.chat_uid+ "_" + entity.event_type;

		if (!StringPools.mDBManager.tableIsExist(name)) {

			StringPools.mDBManager.creatTable(name);
		}
		Trace.i(Chat.TAG,"Insert "+name+"one row and Infect row: ");
		return name;
	}

	public static String bornTableName(String event_id,String publish_uid,String chat_uid,int event_type) {

		String name = "C_" + event_id + "_" +publish_uid + "_" + chat_uid+ "_" + event_type;

		if (!StringPools.mDBManager.tableIsExist(name)) {

			StringPools.mDBManager.creatTable(name);
		}
		Trace.i(Chat.TAG,"Insert "+name+"one row and Infect row: ");
		return name;
	}

	/**
	 * 将mEntity转换成ContentValues的形式
	 * 
	 * @param mEntity
	 * @return
	 */
	public static ContentValues bornCLItemValues(ChatEntity mEntity) {
		// Called for its side effect: the message table exists before the list row refers to it.
		bornTableName(mEntity);
		ContentValues values = new ContentValues();
		values.put(CL_EVENT_ID, mEntity.event_id);
		values.put(CL_PUBLISH_UID, mEntity.publish_uid);
		values.put(CL_CHAT_UID, mEntity.chat_uid);
		values.put(CL_NICKNAME, mEntity.nickname.toString());
		values.put(CL_FACE_URL, mEntity.face_url);
		// An empty content is left out, so the inserted row holds NULL there.
		if (!TextUtils.isEmpty(mEntity.content)) {
			values.put(CL_CONTENT, mEntity.content.toString());
		}
		values.put(CL_MTIME, mEntity.mtime);
		values.put(CL_EVENT_TITLE, mEntity.event_title);
		values.put(CL_EVENT_STATUS, mEntity.event_status);
		// Stored as text; the INTEGER affinity of the column keeps it as 1.
		values.put(CL_UNREAD, "1");
		values.put(CL_TYPE, mEntity.type);
		values.put(CL_EVENT_TYPE,mEntity.event_type);
		Trace.i(SQL.TAG,"mEntity.event_type: "+mEntity.event_type);
		values.put(CL_IsJumpHomeME, mEntity.is_jump_home);
		values.put(CL_IsJumpHomeTA, mEntity.is_jump_home);
		values.put(CL_Is_Wait_Reply, mEntity.wait_reply);

		return values;
	}

	/**
	 * 通过活动ID、发布用户ID和聊天用户ID，更新某一聊天列表的内容
	 * 
	 * @param mDb
	 * @param eventId
	 * @param publish_uid
	 * @param chat_uid
	 * @param mContent
	 */
	public static void updateOneChatList(SQLiteDatabase mDb, String eventId,
			String publish_uid, String chat_uid,  ChatEntity mContent) {
		ContentValues values = new ContentValues();

		// An empty content writes nothing at all.
		if (!TextUtils.isEmpty(mContent.content)) {
			values.put(CL_CONTENT, mContent.content.toString());
			// Only three keys, so rows of every event_type for this triple are updated.
			String where = CL_EVENT_ID + "=?" + " AND " + CL_PUBLISH_UID
					+ "=?" + " AND " + CL_CHAT_UID + "=?";
			mDb.update(CHAT_LIST_TABLE, values, where, new String[] { eventId,
					publish_uid, chat_uid });
		} else {
			Trace.i(Chat.TAG, "mContent.content: "+mContent.content);
		}
	}

	/**
	 * 根据活动ID和发布用户ID从数据库中删除相关聊天列表
	 * 
	 * @return
	 */
	public static boolean delOneChatList(SQLiteDatabase mDb,
			ChatListEntity mDelItem) {
		// Matches on event and publisher only, so every chat_uid and event_type under them is
		// deleted; message tables are kept.
		String where = " event_id=?" + " AND " + CL_PUBLISH_UID + "=?";
		String[] whereValue = new String[] { mDelItem.event_id,
				mDelItem.publish_uid };
		int delItemNum = mDb.delete(CHAT_LIST_TABLE, where, whereValue);
		// True if at least one row was removed.
		return delItemNum > 0;
	}
}
