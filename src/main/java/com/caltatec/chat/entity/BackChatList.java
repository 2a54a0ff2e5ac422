/*
 * Carries a chat list response as public fields: conversation rows with a has_more flag, unread
 * and wait-reply counters, and synced messages.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;
import com.entity.ChatEntity;

import java.util.ArrayList;

public class BackChatList extends BaseEntity {

	private static final long serialVersionUID = 1L;
	public String top_content;
	public String top_btn_txt;
	public String top_btn_url;
	public String no_jump_info;
	public int has_more;
	public String last_sync_mtime;
	public int msg_unread;
	public int wait_reply_limit;
	public int wait_reply_total;
	public String wait_reply_txt;
	public ArrayList<ChatListEntity> list;
	public ArrayList<ChatEntity> sync_msg_data;
}
