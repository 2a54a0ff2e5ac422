/*
 * Holds the reply to a chat unlock request: the ids, a key count and the chat list entries.
 */
package com.entity;

import com.caltatec.chat.entity.ChatListEntity;

import java.util.ArrayList;

public class ChatUnLockEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	public String publish_uid;
	public String chat_uid;
	public String event_id;
	public int key_num;
	public ArrayList<ChatListEntity> list;
}
