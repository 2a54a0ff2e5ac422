/*
 * Carries synced ChatEntity messages, last_sync_mtime, unread and new counters and a ParamMyInfo,
 * much like part of ParamBack.
 */
package com.entity;

import java.util.ArrayList;

/**
 * 同步返回
 */
public class SyncBack extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public int notification_unread;
	public String last_sync_mtime;
	public ArrayList<ChatEntity> sync_msg_data;
	public int msg_unread;
	public int visit_new;
	public ParamMyInfo myinfo;
	public int join_new;
	public int publish_new;
}
