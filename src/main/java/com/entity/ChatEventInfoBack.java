/*
 * Wraps the event info returned for a chat, keyed by the publisher, event and chat user ids.
 */
package com.entity;

import java.io.Serializable;

public class ChatEventInfoBack extends BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String publish_uid;
	public String event_id;
	public String chat_uid;
	public ChatEventInfo event_info;
}
