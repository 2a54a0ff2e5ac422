/*
 * callback passes a ChatEntity with a connection type and info; upload passes now and sum counts.
 */
package com.dalvelix;

import com.entity.ChatEntity;

public interface OnSendCompleteListener {
	public void callback(ChatEntity msgEntity, int connectionType, String info);
	public void upload(ChatEntity msgEntity,int now,int sum);
}
