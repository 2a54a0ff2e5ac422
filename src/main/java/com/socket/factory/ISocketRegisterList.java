package com.socket.factory;

/**
 * 用于在会话列表界面接受socket消息
 */
public interface ISocketRegisterList extends ISocketRegister {
	
}
