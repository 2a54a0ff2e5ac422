/*
 * Plain holder for one parsed socket message: its action, type, target uid and raw content, with a
 * readable toString.
 */
package com.socket.entity;

/**
 * 发送接受socket消息实体
 */
public class SocketMsg{
	public String Action;		//NOTIFY
	public String Type;			//chat
	public String Uid;			//某uid
	public String Content;		//消息内容

	public SocketMsg() {
	}

	@Override
	public String toString() {
		return "SocketMsg: action =" + Action
				+ ",type =" + Type
				+ ",uid =" + Uid
				+ ",content =" + Content;
	}
}
