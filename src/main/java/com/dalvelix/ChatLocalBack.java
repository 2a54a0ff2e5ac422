/*
 * Callback that delivers a list of ChatEntity items together with a retAll boolean.
 */
package com.dalvelix;

import com.entity.ChatEntity;

import java.util.List;

public interface ChatLocalBack {
	void requestBack(List<ChatEntity> mListBack, boolean retAll);
}
