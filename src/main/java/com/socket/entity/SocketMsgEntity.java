/*
 * One registration: the action, type and uid that a handler listens for.
 */
package com.socket.entity;

import com.socket.factory.ISocketMsgHandler;

/**
 * socket消息实体
 */
public class SocketMsgEntity{
	public String Action;
	public String Type;
	public String Uid;
	public ISocketMsgHandler handler;

	public SocketMsgEntity() {
	}
}
