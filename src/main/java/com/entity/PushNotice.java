package com.entity;

/**
 * 推送消息kv
 */
public class PushNotice {
	/**
	 * Constant key string; the fields below are set independently of it.
	 */
	public static final String NEW_CHAT_MSG = "new_messages";
	/** 是否有新消息 */
	public int msg_new;
	/** 最新消息接口 */
	public String lastest_msg;
	/** 需要更新 */
	public int new_version;
	/** 铃声间隔 */
	public int sound;
	/** 是否有未读消息 */
	public int msg_unread;
	/** 阅读消息 */
	public int ok;
	/** 是否有新缘分 */
	public int notification_new;
	/** 最新缘分接口 */
	public String lastest_notification;
	/** 是否有新回复 */
	public int comment_new;
	/** 最新回复接口 */
	public String lastest_comment;
}
