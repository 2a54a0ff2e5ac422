/*
 * DBManager is a process-wide singleton over one writable SQLite database, "mly.db" at schema
 * version 4. It holds chat messages in one table per conversation and in a combined MessageTable,
 * plus a DetailTable of table names, chat-list rows, album caches and a log table. Callers get the
 * instance from Instance and must call open() before anything else, because mDb stays null until
 * then; close() clears the singleton. Writes turn a ChatEntity into ContentValues with
 * bornChatValue or bornMsgChatValue, and reads map rows back with parseValue or parseMsgValue. A
 * message is found by ctime for insert and update checks, while paging and deletes use mtime.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.conts.StringPools;
import com.entity.ChatEntity;
import com.entity.ParamMyInfo;
import com.google.gson.Gson;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatGiftSendStep2Entity;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.chat.factory.ItemChatFactory;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.util.UtilParser;

import java.util.ArrayList;
import java.util.Date;

/**
 * 两套数据库，
 * 一套熟知数据库，每个联系人一个表格
 * 一套综合数据库，全部数据全堆在一起
 */
public class DBManager implements SQL {

    /**
     * Created lazily by Instance and set back to null by close, so the next Instance call builds a
     * fresh manager.
     */
    private static DBManager sInstance;
    /**
     * Both stay null until open(); every query method uses mDb directly, so calling one before
     * open() throws a NullPointerException.
     */
    private DBHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Used to build DBHelper, for UtilParser.bornSpan when rows are read, and for the coordinate
     * conversion in insertOneChat.
     */
    private Context mContext;

    private static final int HISTORY_MAX_COUNT = 10000;

    public static final long ADD_WEIGHT = 1000000000L;
    /**
     * Millisecond timestamp taken once, when the class is first initialised; nothing in this class
     * changes it.
     */
    public static long gCacheTime = new Date().getTime();

    /**
     * Both overloads only pass the open database and the entity to DbChatList.
     */
    public void clearMsgInOneChatList(ChatListEntity mEntity) {
        DbChatList.clearMsgInOneChatList(mDb, mEntity);
    }

    public void clearMsgInOneChatList(ChatEntity mEntity) {
        DbChatList.clearMsgInOneChatList(mDb, mEntity);
    }

    /**
     * 更新聊天列表的跳转主页标志和我的头像
     */
    public void updateOneChatList(ChatListEntity mEntity, String face_url_me, int is_jump_home_me, int is_jump_home_ta) {
        // Only these three columns change; the row is matched by four keys, and
        // DbChatList.ClWhereValue must return them in the order event_id, publish_uid, chat_uid,
        // event_type to fill the placeholders.
        ContentValues values = new ContentValues();
        values.put("is_jump_homeMe", is_jump_home_me);
        values.put("is_jump_homeTa", is_jump_home_ta);
        values.put("face_url_me", face_url_me);
        mDb.update("ChatList", values, "event_id=? AND publish_uid=? AND chat_uid=? AND event_type=?", DbChatList.ClWhereValue(mEntity));
    }

    /**
     * 批量获取熟知的最新
     */
    public ArrayList<ChatListEntity> getSomeChatList(String mtime) {
        return DbChatList.getSomeChatList(mDb, mtime);
    }

    public void insertOrUpdateChatList(ChatEntity mEntity, boolean isAdd) {
        DbChatList.insertOrUpdateChatList(mDb, mEntity, isAdd);
    }

    public void insertOneChat(ChatEntity chat) {
        // The table is not created here, so it must already exist; insertOrUpdateOneChat is the
        // variant that creates it on demand.
        String mTableName = DbChatList.bornTableName(chat);
        insertOneChat(mTableName, chat);
    }

    public void insertOneSendChat(ChatEntity chat) {
        String mTableName = DbChatList.bornTableName(chat);

        // Skips the insert when a row with this ctime is already stored, so saving the same
        // outgoing message twice leaves one row.
        Cursor cursor = mDb.query(mTableName, null,
                "ctime=?",
                new String[]{chat.ctime},
                null, null, null);
        if (!cursor.moveToFirst()) {
            insertOneChat(mTableName, chat);
        }
        cursor.close();
    }


    public void updateOneChat(String table, ChatEntity chat) {
        // Only mtime is rewritten, on every row whose ctime matches; content, read state and URLs
        // keep their stored values.
        ContentValues values = new ContentValues();
        values.put("mtime", chat.mtime);

        mDb.update(table, values, " ctime=?",
                new String[]{chat.ctime});
    }


    public void updateOneChat(ChatEntity chat) {
        String mTableName = DbChatList.bornTableName(chat);
        // The common columns are always overwritten, null values included, so the entity must
        // carry the full current state.
        ContentValues values = new ContentValues();
        values.put("is_read", chat.is_read);
        values.put("mtime", chat.mtime);
        values.put("show_txt", chat.show_txt);
        values.put("left_button", chat.left_button);
        values.put("show_url", chat.show_url);
        // Type-specific columns: type 1 rewrites both image URLs, type 3 the voice URL and type 4
        // the content text; any other type updates only the common columns.
        switch (chat.type) {
            case 1:
                values.put("big_url", chat.big_url);
                values.put("small_url", chat.small_url);
                break;
            case 3:
                values.put("voiceurl", chat.voice_url);
                break;
            case 4:
                values.put("content", chat.content.toString());
                break;
        }

        // update returns the number of rows changed, not a row id; here it is logged for image
        // messages only.
        int mId = mDb.update(mTableName, values, " ctime=?",
                new String[]{chat.ctime});

        switch (chat.type) {
            case 1:
                Trace.i(Chat.TAG, "更新一条图片数据的：" + "mId:" + mId + "chat.big_url: " + chat.big_url);
                Trace.i(Chat.TAG, "更新一条图片数据的：" + "mId:" + mId + "chat.small_url: " + chat.small_url);
                break;
        }

    }

    /**
     * single模式
     */
    public static DBManager Instance(Context context) {
        // The context from the first call is kept; contexts passed later are ignored until close()
        // resets the instance.
        if (sInstance == null)
            sInstance = new DBManager(context);
        return sInstance;
    }

    /**
     * 构造函数
     */
    private DBManager(Context context) {
        mContext = context;
    }

    /**
     * 打开数据库
     *
     * @throws android.database.SQLException
     */
    public void open() throws SQLException {
        // Safe to call repeatedly: the helper and the database are each created only while their
        // field is still null.
        if (mDbHelper == null)
            mDbHelper = new DBHelper(mContext, "mly.db", null, 4);
        if (mDb == null)
            mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Counts sqlite_master entries of type 'table' with the trimmed name; a null name and any
     * exception during the query both give false.
     */
    public boolean tableIsExist(String tableName) {
        boolean result = false;
        Trace.i("SQL", "tableName: " + tableName);
        if (tableName == null) {
            return false;
        }
        try {
            String sql = "select count(*) from sqlite_master where type ='table' and name =?";
            Cursor cursor = mDb.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public void insertOneDetailTable(String chat) {
        // Records a table name as one DetailTable row; insert returns the new row id, or -1 on
        // failure, which is only logged.
        long id = mDb.insert("DetailTable", null, bornOneDetailValue(chat));
        Trace.i(Chat.TAG, "Insert detail_table one row and Infect row: " + id + " table name:" + chat);
    }

    public ContentValues bornOneDetailValue(String table) {
        ContentValues values = new ContentValues();
        values.put("DetailName", table);
        return values;
    }

    /**
     * Returns every stored DetailName in cursor order, or an empty list when DetailTable has no
     * rows.
     */
    public ArrayList<String> getDetailTableNames() {
        Cursor cursor = mDb.rawQuery("select" + " * from " + "DetailTable", null);
        ArrayList<String> mTableNames = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mTableNames.add(cursor.getString(cursor.getColumnIndex("DetailName")));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return mTableNames;
    }


    /**
     * 综合消息数据库插入一条新数据
     */
    public void insertOneMsgChat(ChatEntity chat) {
        long id = mDb.insert("MessageTable", null, bornMsgChatValue(chat));
        Trace.i(Chat.TAG, "Infect row: " + id + " content:" + chat.content);
    }

    /**
     * Returns at most 20 rows, oldest ctime first, not the whole table.
     */
    public ArrayList<ChatEntity> getAllMsgChat() {
        Cursor cursor = mDb.rawQuery("select" + " * from " + "MessageTable" + " " +
                        "order by " + "ctime" + " ASC limit 0,?",
                new String[]{String.valueOf(20)});
        ArrayList<ChatEntity> mChats = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mChats.add(parseMsgValue(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return mChats;
    }

    /**
     * Maps one MessageTable row, including the three conversation keys that per-conversation rows
     * lack; content is wrapped as plain text here, while parseValue runs it through
     * UtilParser.bornSpan.
     */
    public ChatEntity parseMsgValue(Cursor cursor) {
        ChatEntity mChat = new ChatEntity();
        mChat.event_id = cursor.getString(cursor.getColumnIndex("event_id"));
        mChat.publish_uid = cursor.getString(cursor.getColumnIndex("publish_uid"));
        mChat.chat_uid = cursor.getString(cursor.getColumnIndex("chat_uid"));
        mChat.mtime = cursor.getString(cursor.getColumnIndex("mtime"));
        mChat.ctime = cursor.getString(cursor.getColumnIndex("ctime"));
        mChat.send_uid = cursor.getString(cursor.getColumnIndex("send_uid"));
        mChat.face_url = cursor.getString(cursor.getColumnIndex("send_face"));
        // type is read as a string and parsed, so a null or non-numeric value throws
        // NumberFormatException.
        mChat.type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));

        String mC = cursor.getString(cursor.getColumnIndex("content"));
        if (!TextUtils.isEmpty(mC)) {
            mChat.content = new SpannableStringBuilder(mC);

            // Type 4 content is stored as the JSON of a ChatGiftSendStep2Entity, so the gift
            // fields are rebuilt from it and sys_msg becomes a span.
            if (mChat.type == 4) {
                ChatGiftSendStep2Entity mEntity =
                        new Gson().fromJson(mC, ChatGiftSendStep2Entity.class);
                mChat.gift_id = mEntity.gift_id;
                mChat.gift_num = mEntity.gift_num;
                mChat.gift_img = mEntity.gift_img;
                mChat.gift_name = mEntity.gift_name;
                mChat.gift_name_en = mEntity.gift_name_en;
                mChat.charm = mEntity.charm;
                mChat.sys_msg = UtilParser.bornSpan(mEntity.sys_msg, mContext);
            }
        }
        // The remaining columns are copied as stored; a column that was left out on insert comes
        // back as null, or 0 for left_button.
        mChat.mLbsUrl = cursor.getString(cursor.getColumnIndex("lbsurl"));
        mChat.voice_length = cursor.getString(cursor.getColumnIndex("voicelen"));
        mChat.voice_url = cursor.getString(cursor.getColumnIndex("voiceurl"));
        mChat.big_url = cursor.getString(cursor.getColumnIndex("big_url"));
        mChat.small_url = cursor.getString(cursor.getColumnIndex("small_url"));
        mChat.show_txt = cursor.getString(cursor.getColumnIndex("show_txt"));
        mChat.show_url = cursor.getString(cursor.getColumnIndex("show_url"));
        mChat.left_button = cursor.getInt(cursor.getColumnIndex("left_button"));
        return mChat;
    }

    public void delOneMsgChat(ChatEntity mEntity) {
        // Deletes every MessageTable row with this ctime and logs how many were removed.
        String where = " ctime=? ";

        String[] selectionArgs = new String[]{mEntity.ctime};
        int mRowId = mDb.delete("MessageTable", where, selectionArgs);
        Trace.i(Chat.TAG, "Del RowId: " + mRowId);
    }


    /**
     * Like bornChatValue but adds event_id, publish_uid and chat_uid, because MessageTable mixes
     * all conversations. Empty optional fields are left out, so the insert leaves those columns to
     * their defaults.
     */
    public ContentValues bornMsgChatValue(ChatEntity chat) {
        ContentValues values = new ContentValues();
        values.put("event_id", chat.event_id);
        values.put("publish_uid", chat.publish_uid);
        values.put("chat_uid", chat.chat_uid);
        values.put("ctime", chat.ctime);

        if (!TextUtils.isEmpty(chat.mtime))
            values.put("mtime", chat.mtime);
        values.put("is_read", chat.is_read);

        values.put("send_uid", chat.send_uid);
        values.put("send_face", chat.face_url);
        values.put("type", chat.type);

        if (!TextUtils.isEmpty(chat.content)) {
            values.put("content", chat.content.toString());
        }

        if (!TextUtils.isEmpty(chat.show_txt)) {
            values.put("show_txt", chat.show_txt.toString());
        }

        if (!TextUtils.isEmpty(chat.show_url)) {
            values.put("show_url", chat.show_url.toString());
        }
        values.put("left_button", chat.left_button);

        switch (chat.type) {
            case 1:
                values.put("big_url", chat.big_url);
                values.put("small_url", chat.small_url);
                break;

            // Content of the form "a,b" with exactly two parts sets chat.mLbsUrl from
            // bornLbsImgUrl(a[1], a[0]), with the parts swapped; "30.5,114.3" gives
            // bornLbsImgUrl("114.3", "30.5"). Unlike bornChatValue, lbsurl is written even when no
            // URL was built, using whatever chat.mLbsUrl held.
            case 2:

                if (!TextUtils.isEmpty(chat.content)) {
                    String content = chat.content.toString();
                    String a[] = content.split(",");
                    if (a.length == 2) {
                        chat.mLbsUrl =
                                ItemChatFactory.bornLbsImgUrl(a[1], a[0]);
                    }
                }
                values.put("lbsurl", chat.mLbsUrl);
                Trace.i(Chat.TAG, "chat.mLbsUrl: " + chat.mLbsUrl);
                break;
            case 3:
                if (!TextUtils.isEmpty(chat.voice_length))
                    values.put("voicelen", chat.voice_length);
                if (!TextUtils.isEmpty(chat.voice_url))
                    values.put("voiceurl", chat.voice_url);
                break;

            case 4:
                if (!TextUtils.isEmpty(chat.content))
                    values.put("content", chat.content.toString());
                break;
        }
        return values;
    }

    /**
     * 传入各种类型的数据
     */
    public void insertOneChat(String table, final ChatEntity chat) {

        // Type 2 content must split on a comma into exactly two numbers; they are converted to
        // BD-09 coordinates and the row is inserted only from the listener on Success, with
        // content replaced by "latitude,longitude" from getLocation(1).
        mDb.beginTransaction();
        try {
        // A type 2 chat with empty content, or content that does not split into two parts, inserts
        // nothing; a part that is not a number makes Double.valueOf throw before the transaction
        // is marked successful.
        if (chat.type == 2) {
            if (!TextUtils.isEmpty(chat.content)) {
                String content = chat.content.toString();
                final String a[] = content.split(",");
                if (a.length == 2) {
                    // Whether the type 2 insert runs inside this transaction depends on the
                    // listener being called before reviseGcj02ToBd09ll returns.
                    LbsManager.getInstance().reviseGcj02ToBd09ll(mContext,
                            Double.valueOf(a[0]), Double.valueOf(a[1]),
                            new LbsListener() {
                                @Override
                                public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
                                    if (result == LbsListener.LbsResult.Success) {
                                        LBSLocation.Location mLocation = locationInfo.getLocation(1);
                                        SpannableStringBuilder str = new SpannableStringBuilder(mLocation.latitude + "," + mLocation.longitude);
                                        chat.content = str;
                                        long id = mDb.insert(table, null, bornChatValue(chat));
                                        Trace.i(Chat.TAG, "Insert " + table + "one row and Infect row: " + id + " content:" + chat.content);
                                    }
                                }
                            }, LbsManager.LbsType.LOCATION_BD09LL);
                }
            }
        } else {
            long id = mDb.insert(table, null, bornChatValue(chat));
            Trace.i(Chat.TAG, "Insert " + table + "one row and Infect row: " + id + " content:" + chat.content);
        }
        mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }


    /**
     * Builds values for a per-conversation table, which has no conversation-key columns because
     * the table name already identifies the conversation. Like bornMsgChatValue, it leaves empty
     * optional fields out.
     */
    public ContentValues bornChatValue(ChatEntity chat) {
        ContentValues values = new ContentValues();
        values.put("ctime", chat.ctime);

        if (!TextUtils.isEmpty(chat.mtime))
            values.put("mtime", chat.mtime);
        values.put("is_read", chat.is_read);

        values.put("send_uid", chat.send_uid);
        values.put("send_face", chat.face_url);
        values.put("type", chat.type);

        if (!TextUtils.isEmpty(chat.content)) {
            values.put("content", chat.content.toString());
        }

        if (!TextUtils.isEmpty(chat.show_txt)) {
            values.put("show_txt", chat.show_txt.toString());
        }

        if (!TextUtils.isEmpty(chat.show_url)) {
            values.put("show_url", chat.show_url.toString());
        }
        values.put("left_button", chat.left_button);

        switch (chat.type) {
            case 1:
                values.put("big_url", chat.big_url);
                values.put("small_url", chat.small_url);
                break;

            // lbsurl is written only when the content splits into exactly two parts, and
            // chat.mLbsUrl is updated on the caller's object as a side effect.
            case 2:

                if (!TextUtils.isEmpty(chat.content)) {
                    String content = chat.content.toString();
                    String a[] = content.split(",");
                    if (a.length == 2) {
                        chat.mLbsUrl =
                                ItemChatFactory.bornLbsImgUrl(a[1], a[0]);
                        values.put("lbsurl", chat.mLbsUrl);
                        Trace.i(Chat.TAG, "chat.mLbsUrl: " + chat.mLbsUrl);
                    }
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(chat.voice_length))
                    values.put("voicelen", chat.voice_length);
                if (!TextUtils.isEmpty(chat.voice_url))
                    values.put("voiceurl", chat.voice_url);
                break;

            case 4:
                if (!TextUtils.isEmpty(chat.content))
                    values.put("content", chat.content.toString());
                break;
        }
        return values;
    }


    public void delOneChat(String table, ChatEntity chat) {
        // Deletes by mtime rather than ctime, so every row sharing this mtime in the table is
        // removed.
        String where = " mtime=?";
        String[] selectionArgs = new String[]{String.valueOf(chat.mtime)};
        int mRowId = mDb.delete(table, where, selectionArgs);
        Trace.i(Chat.TAG, "mRowId: " + mRowId);
    }

    public void delOneChat(ChatEntity chat) {
        Trace.i(Chat.TAG, "delOneChat mChatEntity event_id:" + chat.event_id);
        Trace.i(Chat.TAG, "delOneChat mChatEntity publish_uid:" + chat.publish_uid);
        Trace.i(Chat.TAG, "delOneChat mChatEntity chat_uid:" + chat.chat_uid);
        // The table name comes from the chat itself; nothing checks that the table exists.
        String table = DbChatList.bornTableName(chat);
        String where = " mtime=?";
        String[] selectionArgs = new String[]{String.valueOf(chat.mtime)};
        mDb.delete(table, where, selectionArgs);
    }


    /**
     * Rewrites the avatar on every row sent by mTid, so a changed face URL reaches all of that
     * sender's stored messages in the table.
     */
    public void updateOneChat(String table, String mTid, String face) {
        ContentValues values = new ContentValues();
        values.put("send_face", face);
        mDb.update(table, values, " send_uid=?", new String[]{mTid});
    }

    public void updateOneChat(String table, ParamMyInfo myInfo) {
        // Same as the overload above, using the uid and face_url from the current user's profile.
        ContentValues values = new ContentValues();
        values.put("send_face", myInfo.face_url);
        mDb.update(table, values, " send_uid=?", new String[]{myInfo.uid});
    }

    /**
     * The parameter named type is the row limit: only rows with mtime above 0 are read, newest
     * first, so type 20 returns up to the 20 newest messages.
     */
    public ArrayList<ChatEntity> getPageChats(String table_name, int type) {
        Cursor cursor = mDb.rawQuery("select" + " * from " + table_name + " " +
                        "WHERE mtime>? order by mtime DESC limit 0,?",
                new String[]{String.valueOf(0), String.valueOf(type)});
        ArrayList<ChatEntity> mChats = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mChats.add(parseValue(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return mChats;
    }

    /**
     * Returns the rows whose mtime is at or after mTime, newest first, capped at 1000 rows.
     */
    public ArrayList<ChatEntity> getSomeChats(String table, String mTime) {
        Cursor cursor = mDb.rawQuery("select" + " * from " + table
                        + " WHERE mtime>=? ORDER BY mtime DESC limit 0,?",
                new String[]{mTime, String.valueOf(1000)});

        ArrayList<ChatEntity> mChats = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mChats.add(parseValue(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return mChats;
    }

    public ArrayList<ChatEntity> getMoreChats(String table, String mTime, int limit) {
        Cursor cursor;
        // An empty mTime loads the newest page; otherwise only rows strictly older than mTime are
        // read. Passing the oldest mtime of the current page returns the next limit rows without
        // repeating any.
        if (TextUtils.isEmpty(mTime)) {
            cursor = mDb.rawQuery("select" + " * from " + table
                            + " ORDER BY mtime DESC limit 0,?",
                    new String[]{String.valueOf(limit)});
        } else {
            cursor = mDb.rawQuery("select" + " * from " + table
                            + " WHERE mtime<? ORDER BY mtime DESC limit 0,?",
                    new String[]{mTime, String.valueOf(limit)});
        }

        ArrayList<ChatEntity> mChats = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mChats.add(parseValue(cursor));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return mChats;
    }

    /**
     * Maps a per-conversation row; event_id, publish_uid and chat_uid are not read, so they keep
     * whatever value a new ChatEntity starts with.
     */
    public ChatEntity parseValue(Cursor cursor) {
        ChatEntity mChat = new ChatEntity();
        mChat.mtime = cursor.getString(cursor.getColumnIndex("mtime"));
        mChat.ctime = cursor.getString(cursor.getColumnIndex("ctime"));
        mChat.send_uid = cursor.getString(cursor.getColumnIndex("send_uid"));
        mChat.face_url = cursor.getString(cursor.getColumnIndex("send_face"));
        mChat.type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));

        String mC = cursor.getString(cursor.getColumnIndex("content"));
        if (!TextUtils.isEmpty(mC)) {
            // Content goes through bornSpan here; for type 4 the same raw text is also parsed as
            // gift JSON below.
            mChat.content = UtilParser.bornSpan(mC, mContext);
            if (mChat.type == 4) {
                ChatGiftSendStep2Entity mEntity =
                        new Gson().fromJson(mC, ChatGiftSendStep2Entity.class);
                mChat.gift_id = mEntity.gift_id;
                mChat.gift_num = mEntity.gift_num;
                mChat.gift_img = mEntity.gift_img;
                mChat.gift_name = mEntity.gift_name;
                mChat.gift_name_en = mEntity.gift_name_en;
                mChat.charm = mEntity.charm;
                mChat.sys_msg = UtilParser.bornSpan(mEntity.sys_msg, mContext);
            }
        }
        mChat.mLbsUrl = cursor.getString(cursor.getColumnIndex("lbsurl"));
        mChat.voice_length = cursor.getString(cursor.getColumnIndex("voicelen"));
        mChat.voice_url = cursor.getString(cursor.getColumnIndex("voiceurl"));
        mChat.big_url = cursor.getString(cursor.getColumnIndex("big_url"));
        mChat.small_url = cursor.getString(cursor.getColumnIndex("small_url"));
        // is_read is parsed from its string form, so a null value throws NumberFormatException.
        mChat.is_read = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_read")));

        mChat.show_txt = cursor.getString(cursor.getColumnIndex("show_txt"));
        mChat.show_url = cursor.getString(cursor.getColumnIndex("show_url"));
        mChat.left_button = cursor.getInt(cursor.getColumnIndex("left_button"));

        return mChat;
    }


    /**
     * album
     */

    /**
     * 更新相册照片总数
     */
    public void updateAlbumTotalCount(String mAlbumUid, String mUid, String mAlbumId) {
        // Sets photo_total to the fixed value 1 on the row matching album owner, current user and
        // group; any exception is printed and swallowed.
        try {
            String where = " uid=? AND self_uid=? AND group_id=?";
            ContentValues values = new ContentValues();
            values.put("photo_total", 1);
            String[] selectionArgs = new String[]{mAlbumUid, mUid, mAlbumId};
            StringPools.mDBManager.updatePhotoOrAlbum("photo_list", values, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updatePhotoOrAlbum(String table, ContentValues values, String where, String[] selectionArgs) {
        mDb.update(table, values, where, selectionArgs);
    }

    public void dropSomeTables(ArrayList<String> mTables) {
        if (mDb != null) {
            // Each name is formatted straight into the DROP statement; IF EXISTS makes names of
            // missing tables a no-op, and nothing happens while the database is not open.
            for (int i = 0; i < mTables.size(); i++) {
                Trace.i(Chat.TAG, "Drop Detail Tables: " + mTables.get(i));
                mDb.execSQL(String.format("DROP TABLE IF EXISTS %1$s", mTables.get(i)));
            }
        }
    }

    public void clearSomeTables(ArrayList<String> mTables) {
        if (mDb != null) {
            // Deletes all rows but keeps each table and its schema; does nothing while the
            // database is not open.
            for (int i = 0; i < mTables.size(); i++) {
                mDb.delete(mTables.get(i), null, null);
            }
        }
    }

    /**
     * 关闭数据库
     */
    public void close() {
        // After this, Instance returns a new manager that needs open() again before use.
        if (mDbHelper != null)
            mDbHelper.close();
        mDbHelper = null;
        mDb = null;
        sInstance = null;
    }

    public int isExistData(String table, String where, String[] selectionArgs) {
        // The where argument must carry its own "where" keyword, as cacheSaveAlbumList passes "
        // where uid=? AND self_uid=? ".
        String sql = "select _id from " + table + " " + where;
        // Stays -1 when no row matches or the query throws; otherwise it becomes the _id of the
        // first matching row.
        int length = -1;
        try {
            Cursor cursor = mDb.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    length = cursor.getInt(0);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * 删除表格数据
     */
    public void delAll(String table) {
        // Removes every row of the table in one statement; the table name is placed into the SQL
        // as given.
        String sql = "delete from " + table;
        mDb.execSQL(sql);
    }

    /********************************************************************/
    /*****删除表格*****/
    /********************************************************************/
    public void dropTables() {
        // Does nothing until open() has created the helper.
        if (mDbHelper != null)
            mDbHelper.dropTables(mDb);
    }

    /********************************************************************/
    /*****创建表格*****/
    /********************************************************************/
    public void createTables() {
        // The helper's table creation runs inside one transaction that is always marked successful
        // once createTables returns.
        mDb.beginTransaction();

        mDbHelper.createTables(mDb);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void creatTable(String tableName) {
        mDb.beginTransaction();
        // Creates one named table, such as a conversation table from DbChatList.bornTableName,
        // inside its own transaction.
        mDbHelper.createTable(mDb, tableName);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void dropTable(String table) {
        mDbHelper.dropTable(mDb, table);
    }

    /**
     * 插入数据
     */
    public long insertPhotoOrAlbumList(String table, ContentValues values, String where, String[] selectionArgs) {
        long count = -1;
        try {
            // A matching row's _id is put into the values, so replace overwrites that row instead
            // of adding a second one; with no match _id is removed and SQLite assigns a new id.
            int c = isExistData(table, where, selectionArgs);
            if (c != -1) {
                values.put("_id", c);
            } else {
                values.remove("_id");
            }
            // Returns the id of the written row, or -1 when replace fails or an exception is
            // caught.
            count = mDb.replace(table, "_id", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public void cacheSaveAlbumList(final String data, final String uid, final String selfUid) {
        // Each call starts a new thread, so the method returns before the write happens;
        // modif_time records the save time in milliseconds.
        new Thread() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("uid", uid);
                    values.put("self_uid", selfUid);
                    values.put("modif_time", System.currentTimeMillis());
                    insertPhotoOrAlbumList("group_passwd_face", values, " where uid=? AND self_uid=? ",
                            new String[]{uid, selfUid});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * 日志区域
     */
    public Cursor getAllUnHandlerLogs() {
        // Returns the open cursor of all rows with log_status 0; the caller owns it and must close
        // it.
        return mDb.rawQuery("select * from log where log_status=?",
                new String[]{"0"});
    }

    public void insertOneLog(String log, boolean isSend) {
        // The log text itself is the lookup key. A new text is stored with status 0, and an
        // existing one moves to status 1 only when isSend is true; nothing sets it back to 0.
        Cursor cursor = mDb.rawQuery("select * from log where log_phone_info=?",
                new String[]{log});
        if (cursor.moveToFirst()) {
            int news = cursor.getInt(cursor.getColumnIndex("log_status"));
            if (news != 1 && isSend) {
                ContentValues values = new ContentValues();
                values.put("log_status", 1);
                mDb.update("log", values, " log_phone_info=?",
                        new String[]{log});
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("log_status", 0);
            values.put("log_phone_info", log);
            mDb.insert("log", "_id", values);
        }
        cursor.close();
    }


    /**
     * These chat-list methods only pass the open database and their arguments to DbChatList.
     */
    public void updateOneChatList(ChatListEntity entity) {
        DbChatList.updateOneChatList(mDb, entity);
    }

    public void updateOneChatList(String eventId, String publish_uid, String chat_uid, ChatEntity mContent) {
        DbChatList.updateOneChatList(mDb, eventId, publish_uid, chat_uid, mContent);
    }

    public boolean delOneChatList(ChatListEntity mDelItem) {
        return DbChatList.delOneChatList(mDb, mDelItem);
    }

    public ChatListEntity getOneChatList(ChatListEntity mEntity) {
        return DbChatList.getOneChatList(mDb, mEntity);
    }


    public void updateOneChatList(ChatEntity mEntity) {
        DbChatList.updateOneChatList(mDb, mEntity);
    }

    public void updateOneChatList(String lockTxt, String lockUrl, int isLock, ChatListEntity mEntity) {
        DbChatList.updateOneChatList(mDb, lockTxt, lockUrl, mEntity, isLock);
    }

    public void insertOrUpdateChatLists(ArrayList<ChatListEntity> mEntity) {
        DbChatList.insertOrUpdateChatLists(mDb, mEntity);
    }

    public void insertOrUpdateOneChat(ChatEntity chat) {
        String mTableName = DbChatList.bornTableName(chat);
        // Creates the conversation table on first use before the upsert, so callers need not check
        // for it.
        if (!tableIsExist(mTableName)) {
            creatTable(mTableName);
        }
        insertOrUpdateOneChat(mTableName, chat);
    }


    /**
     * ctime is the identity of a message inside a table. An existing row only has its mtime
     * refreshed, and every other field is kept. A place takes the stored, once-converted content.
     */
    public void insertOrUpdateOneChat(String tableName, ChatEntity chat) {
        Cursor cursor = mDb.query(tableName, null,
                "ctime=?",
                new String[]{chat.ctime},
                null, null, null);
        if (cursor.moveToFirst()) {
            // The caller's chat object takes the content already stored for a place; updateOneChat
            // then writes only mtime.
            if (chat.type == 2)
                chat.content = new SpannableStringBuilder(cursor.getString(cursor.getColumnIndex("content")));
            updateOneChat(tableName, chat);
        } else {
            // A new place message goes through the coordinate conversion in insertOneChat, so its
            // row may be written later or not at all.
            insertOneChat(tableName, chat);
        }
        cursor.close();
    }

    public void insertOrUpdateOneSyncChat(ChatEntity chat) {
        String mTableName = DbChatList.bornTableName(chat);
        insertOrUpdateOneSyncChat(mTableName, chat);
    }


    /**
     * Unlike insertOrUpdateOneChat, this variant neither creates the table nor restores a place's
     * stored content.
     */
    public void insertOrUpdateOneSyncChat(String tableName, ChatEntity chat) {
        Cursor cursor = mDb.query(tableName, null,
                "ctime=?",
                new String[]{chat.ctime},
                null, null, null);
        // The chat list changes only when a new message row is inserted: syncing the same message
        // twice inserts it and updates the list once, then just refreshes its mtime.
        if (cursor.moveToFirst()) {
            updateOneChat(tableName, chat);
        } else {
            insertOneChat(tableName, chat);
            insertOrUpdateChatList(chat, true);
        }
        cursor.close();
    }

}
