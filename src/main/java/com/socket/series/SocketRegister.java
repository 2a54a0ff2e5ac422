package com.socket.series;

import com.socket.entity.SocketMsgEntity;
import com.socket.factory.ISocketMsgHandler;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

/**
 * socket消息监听者集合
 */
public class SocketRegister {
	public static ArrayList<SocketMsgEntity> mRegisterList = new ArrayList<SocketMsgEntity>();

	/**
	 * Duplicate entries are allowed, and one handler may register several filters.
	 */
	public static synchronized void register(ISocketMsgHandler handler,
			String action, String type, String uid) {
		SocketMsgEntity reg = new SocketMsgEntity();
		reg.Action = action;
		reg.Type = type;
		reg.handler = handler;
		reg.Uid = uid;
		mRegisterList.add(reg);
	}

	public static synchronized void unRegister(ISocketMsgHandler handler) {
		Trace.i("SocketWorker", "unRegister");
		
		// Removes every entry for this handler, compared by identity. The i-- keeps the index on
		// the element that shifted into place.
		for (int i = 0; i < mRegisterList.size(); i++) {
			if (handler == mRegisterList.get(i).handler) {
				mRegisterList.remove(i);
				i--;
			}
		}
	}
}
