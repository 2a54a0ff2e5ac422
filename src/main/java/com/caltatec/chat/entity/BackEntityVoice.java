/*
 * Carries ctime, mtime, the voice URL and its length, all as strings, for a sent voice message.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

public class BackEntityVoice extends BaseEntity {
	private static final long serialVersionUID = 1L;
	public String ctime;
	public String mtime;
	public String voice_url;
	public String voice_length;
}
