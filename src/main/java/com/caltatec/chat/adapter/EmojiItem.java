/*
 * Abstract emoji row that only passes its entity to AbstractChatItem.
 */
package com.caltatec.chat.adapter;

import com.entity.ChatEntity;

public abstract class EmojiItem extends AbstractChatItem {

	public EmojiItem(ChatEntity entity) {
		super(entity);
	}

}
