/*
 * Carries the content text and an integer confirm value returned by the first gift step.
 */
package com.caltatec.chat.entity;

import com.entity.BaseEntity;

/**
 * 面对面去送礼物,第一步
 */
public class ChatGiftSendStep1 extends BaseEntity {

	public String content;
	public int confirm;
}
