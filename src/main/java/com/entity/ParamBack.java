/*
 * Bundles a ParamConfig, a ParamMyInfo, event sort and order groups, menu and toolbar items,
 * synced ChatEntity messages and many unread or new counters.
 */
package com.entity;

import java.util.ArrayList;

public class ParamBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public ParamConfig config;
	public ParamMyInfo myinfo;
	public ArrayList<ParamSort> event_group;
	public ArrayList<ParamOrder> event_order_group;
	/**
	 * Kept as a string; SyncBack carries a field with the same name.
	 */
	public String last_sync_mtime;
	public ArrayList<ParamMenuItem> menu;
	public ArrayList<ParamMenuItem> tool_bar;
	public String chat_default;
	public ArrayList<ChatEntity> sync_msg_data;
	public int push_detail_hidden;
	public int kiss_count;
	public int follow_count;
	public int fans_new;
	public int visit_new;
	public int friend_new;
	public int show_new_ico;
	public int is_msg_tips;
	public int msg_unread;
	public int notification_unread;
	public int push_visit;
}
