/*
 * Callbacks a screen offers for refreshing itself, for new chat entries and for notices.
 */
package com.socket.factory;

import com.entity.ChatEntity;
import com.socket.entity.SocketMsg;

/**
 * socket消息接受回调，注册接口类
 */
public interface ISocketRegister {
	void refresh();
	void push(ChatEntity chatPagePojo);
	void notice(SocketMsg mSocketMsg);
}
