/*
 * Holds the handler registrations that the message filter walks. Each change builds a new list and
 * swaps the volatile reference, so a loop already iterating the old list is not disturbed.
 */
package com.socket.series;

import com.socket.entity.SocketMsgEntity;
import com.socket.factory.ISocketMsgHandler;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

/**
 * socket消息监听者集合
 */
public class SocketRegister {
	public static volatile ArrayList<SocketMsgEntity> mRegisterList = new ArrayList<SocketMsgEntity>();

	public static synchronized void register(ISocketMsgHandler handler,
			String action, String type, String uid) {
		SocketMsgEntity reg = new SocketMsgEntity();
		reg.Action = action;
		reg.Type = type;
		reg.handler = handler;
		reg.Uid = uid;
		ArrayList<SocketMsgEntity> list = new ArrayList<SocketMsgEntity>(mRegisterList);
		list.add(reg);
		mRegisterList = list;
	}

	public static synchronized void unRegister(ISocketMsgHandler handler) {
		Trace.i("SocketWorker", "unRegister");
		
		ArrayList<SocketMsgEntity> list = new ArrayList<SocketMsgEntity>(mRegisterList);
		for (int i = 0; i < list.size(); i++) {
			if (handler == list.get(i).handler) {
				// Every entry with this exact handler instance is removed; stepping i back keeps
				// the element that slid into slot i from being skipped.
				list.remove(i);
				i--;
			}
		}
		mRegisterList = list;
	}
}
