/*
 * Holds the database name and version, the table and column names, and the SQL text that DBHelper
 * runs to build and drop the schema. Column-name constants are concatenated into the create
 * statements, so changing a constant renames that column in the generated schema.
 * CREATE_CHAT_TABLE is only a column list: a caller puts a create clause and a table name in front
 * of it, which gives one table per conversation. The log table marks whether each entry has been
 * sent, using LOG_HAS_NOTSEND and LOG_HAS_SEND.
 */
package com.db;

public interface SQL {
	public static final String TAG = "SQL";
	public static final String DB_NAME = "mly.db";
	/**
	 * If a value higher than the stored version reaches DBHelper's constructor, onUpgrade drops
	 * and recreates the fixed tables, so their rows are lost.
	 */
	public static final int DB_VERSION = 4;
	public static final String MESSAGE_LIST_TABLE = "MessageTable";
	public static final String CHAT_LIST_TABLE = "ChatList";

	/**
	 * Every create statement here uses this name for its autoincrement primary key.
	 */
	public static final String ID = "_id";

	/* 消息列表 */
	public static final String CREATE_MESSAGE_LIST_TABLE = "create table if not exists "
			+ MESSAGE_LIST_TABLE
			+ " (_id Integer primary key autoincrement not null, event_id varchar(100)"
			+ ",publish_uid varchar(100),chat_uid varchar(100),send_uid varchar(100),send_face varchar(100),content varchar(100),big_url varchar(100)"
			+ ",small_url varchar(100),lbsurl varchar(100),voicelen int(5),voiceurl varchar(100),ctime varchar(50),mtime varchar(50),is_read int(5)"
			+ ",type int(5),left_button int(5),show_txt varchar(15),show_url varchar(100)"
			+ " );";

	/* 聊天 */
	public static final String CL_EVENT_ID = "event_id";
	/**
	 * The CL_ constants name the columns of the ChatList table. Several of them share their text
	 * with CC_ constants, such as content, mtime, type and left_button.
	 */
	public static final String CL_PUBLISH_UID = "publish_uid";
	public static final String CL_CHAT_UID = "chat_uid";
	public static final String CL_NICKNAME = "nickname";
	public static final String CL_MTIME = "mtime";
	public static final String CL_FACE_URL = "face_url";
	public static final String CL_FACE_URL_ME = "face_url_me";
	public static final String CL_CONTENT = "content";
	public static final String CL_Is_Lock = "is_lock";
	public static final String CL_Is_Lock_Text = "is_lock_text";
	public static final String CL_Is_Lock_Url = "is_lock_url";
	public static final String CL_Is_Vip = "is_vip";
	public static final String CL_Is_Wait_Reply = "is_wait_reply";
	public static final String CL_EVENT_TITLE = "event_title";
	public static final String CL_EVENT_STATUS = "event_status";
	public static final String CL_UNREAD = "unread";

	public static final String CL_IsJumpHomeTA = "is_jump_homeTa";
	public static final String CL_IsJumpHomeME = "is_jump_homeMe";
	public static final String CL_ShowTxt = "show_txt";
	public static final String CL_ShowUrl = "show_url";
	public static final String CL_TYPE = "type";
	public static final String CL_ShowGift = "show_gift";
	public static final String CL_LEFT_BTN = "left_button";
	public static final String CL_EVENT_TYPE = "event_type";

	/* 细节索引表名称 */
	public static final String DETAIL_TABLE = "DetailTable";
	/**
	 * This is the single column of DetailTable. DBHelper.createTable calls insertOneDetailTable
	 * after creating each conversation table.
	 */
	public static final String DETAIL_NAME = "DetailName";
	public static final String CREATE_DETAIL_TABLE = "create table if not exists "
			+ DETAIL_TABLE
			+ " (_id Integer primary key autoincrement not null, "
			+ DETAIL_NAME + " varchar(100))";

	/**
	 * The CC_ constants name the columns of every per-conversation table built from
	 * CREATE_CHAT_TABLE.
	 */
	public final static String CC_SEND_UID = "send_uid";
	public final static String CC_SEND_FACE = "send_face";
	public final static String CC_CONTENT = "content";
	public final static String CC_IMG_BIGURL = "big_url";
	public final static String CC_IMG_SMALLURL = "small_url";
	public final static String CC_LBS_URL = "lbsurl";
	public final static String CC_VOICE_Len = "voicelen";
	public final static String CC_VOICE_URL = "voiceurl";
	public final static String CC_CTIME = "ctime";
	public final static String CC_MTIME = "mtime";
	public final static String CC_READ = "is_read";
	public final static String CC_IsJumpHome = "is_jump_home";
	public static final String CC_LEFT_BTN = "left_button";
	public final static String CC_TYPE = "type";
	public final static String CC_Show_Txt = "show_txt";
	public final static String CC_Show_Url = "show_url";

	/*
	 * 聊天内容
	 */
	public static final String CREATE_CHAT_TABLE = " (_id Integer primary key autoincrement not null, "
			+ CC_SEND_UID
			+ " varchar(100),"
			+ CC_SEND_FACE
			+ " varchar(100),"
			+ CC_CONTENT
			+ " varchar(500),"
			+ CC_IMG_BIGURL
			+ " varchar(100),"
			+ CC_IMG_SMALLURL
			+ " varchar(100),"
			+ CC_LBS_URL
			+ " varchar(100),"
			+ CC_VOICE_Len
			+ " int(5),"
			+ CC_VOICE_URL
			+ " varchar(100),"
			+ CC_CTIME
			+ " varchar(50),"
			+ CC_MTIME
			+ " varchar(50),"
			+ CC_READ
			+ " int(5),"
			+ CC_IsJumpHome
			+ " int(5),"
			+ CC_TYPE
			+ " int(5),"
			+ CC_LEFT_BTN
			+ " int(5),"
			+ CC_Show_Txt
			+ " varchar(15),"
			+ CC_Show_Url
			+ " varchar(100)" + " );";

	/**
	 * Builds ChatList with one column per CL_ constant, with event_type and unread placed last.
	 * SQLite ignores the widths in declarations such as int(10) or varchar(100) and only uses them
	 * to pick integer or text affinity.
	 */
	public static final String CREATE_CHAT_LIST_TABLE = "create table if not exists "
			+ CHAT_LIST_TABLE
			+ " (_id Integer primary key autoincrement not null, "
			+ CL_EVENT_ID
			+ " varchar(100),"
			+ CL_PUBLISH_UID
			+ " varchar(100),"
			+ CL_CHAT_UID
			+ " varchar(100),"
			+ CL_NICKNAME
			+ " varchar(50),"
			+ CL_MTIME
			+ " varchar(50),"
			+ CL_FACE_URL
			+ " varchar(100),"
			+ CL_FACE_URL_ME
			+ " varchar(100),"
			+ CL_CONTENT
			+ " varchar(500),"
			+ CL_EVENT_TITLE
			+ " varchar(100),"
			+ CL_EVENT_STATUS
			+ " int(10),"
			+ CL_Is_Vip
			+ " int(5),"
			+ CL_Is_Lock
			+ " int(5),"
			+ CL_Is_Lock_Text
			+ " varchar(100),"
			+ CL_Is_Lock_Url
			+ " varchar(100),"
			+ CL_Is_Wait_Reply
			+ " int(5),"
			+ CL_IsJumpHomeTA
			+ " int(5),"
			+ CL_IsJumpHomeME
			+ " int(5),"
			+ CL_ShowTxt
			+ " varchar(15),"
			+ CL_ShowUrl
			+ " varchar(100),"
			+ CL_TYPE
			+ " int(10),"
			+ CL_ShowGift
			+ " int(5),"
			+ CL_LEFT_BTN
			+ " int(5),"
			+ CL_EVENT_TYPE + " int(10)," + CL_UNREAD + " int(5)  " + ");";

	/*
	 * 日志表
	 */
	public static final String LOG_TABLE = "log";

	// 字段名
	public static final String LOG_ID = "_id";
	public static final String LOG_PHONE_INFO = "log_phone_info";
	public static final String LOG_STATUS = "log_status";

	/**
	 * These are the values stored in log_status: 0 while an entry has not been sent, and 1 once it
	 * has.
	 */
	public static final int LOG_HAS_NOTSEND = 0;
	public static final int LOG_HAS_SEND = 1;

	/**
	 * Each log row holds a phone-info text of up to a declared 300 characters and its send status.
	 */
	public static final String CREATE_LOG_TABLE = "create table if not exists "
			+ LOG_TABLE
			+ " (_id Integer primary key autoincrement not null, "
			+ LOG_PHONE_INFO + " varchar(300)," + LOG_STATUS + " int(5)" + ")";

	/**
	 * String.format fills %1$s with the table name, so CHAT_LIST_TABLE gives DROP TABLE IF EXISTS
	 * ChatList. The IF EXISTS clause turns the drop of a missing table into a no-op.
	 */
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS %1$s";
	/* 相册 */
	public static final String PHOTO_LIST = "photo_list";
	/* 相册列表 */
	public static final String ALBUM_LIST = "album_list";
}
