/*
 * Represents one row of the chat list: the conversation's uid and event keys, unread and
 * wait-reply state, display texts and URLs, and VIP, hot and home-jump flags.
 */
package com.caltatec.chat.entity;

import android.text.Editable;

import java.io.Serializable;

public class ChatListEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	public String publish_uid;
	public String send_uid;
	public String event_id;
	public int event_type;
	public String event_title;
	public String event_status;
	public int unread;
	public String mtime;
	public int wait_reply;
	/**
	 * content and nickname are Editable rather than String, so a row can hold styled text.
	 */
	public Editable content;
	public String show_txt;
	public String chat_uid;
	public String face_url;
	public String face_url_me;
	public String show_url;
	public String lock_txt;
	public String lock_url;
	public String wait_reply_txt;
	public Editable nickname;
	/**
	 * Reply panel data for the wait-reply state, using BackReplyEntity's content, link and two
	 * buttons.
	 */
	public BackReplyEntity wait_reply_data;
	public int index_show_gift;
	public int type;
	public int mFromType;
	public int is_vip;
	public int is_hot;
	public int is_jump_home_ta;
	public int is_jump_home_me;
}
