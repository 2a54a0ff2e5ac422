/*
 * Carries content plus ctime and mtime strings returned by the second step.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

/**
 * 面对面送礼物,第二步
 */
public class ChatGiftSendStep2 extends BaseEntity {

	public String content;
	public String ctime;
	public String mtime;
}
