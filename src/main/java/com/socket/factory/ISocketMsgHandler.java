/*
 * Callback through which the filter delivers each matching parsed socket message.
 */
package com.socket.factory;

import com.socket.entity.SocketMsg;

/**
 * 收到相关socket通知信息，回调到各factory
 */
public interface ISocketMsgHandler {
	void OnMsgRecived(final SocketMsg mSocketMsg);
}
