/*
 * Holds outgoing chat requests in a static first-in-first-out queue and sends them one at a time
 * through ChatReqSender.post. Each postRequest adds one request and then takes at most one from
 * the head, which can be an older queued request. When the network is down, popRequest writes
 * every queued request to the database as a ChatEntity and empties the queue; getRequestFromStore
 * loads them back but sends nothing until executeRequest runs again.
 */
package com.caltatec.chat.factory;

import com.conts.StringPools;
import com.entity.ChatEntity;
import com.caltatec.MyApp;
import com.caltatec.chat.Chat;
import com.dalvelix.ChatReqSender;
import com.solnevel.framework.util.Trace;
import com.util.UtilNet;

import java.util.ArrayList;
import java.util.LinkedList;

public class MsgQueue {
	public static LinkedList<ChatReqSender> requestStack = new LinkedList<ChatReqSender>();
	public static final int maxRunningRequestCount = 5;
	public static int runningRequestCount = 0;

	public static void postRequest(ChatReqSender request) {
		addRequestToRequestQueue(request);
		executeRequest();
	}

	public static synchronized void addRequestToRequestQueue(
			ChatReqSender request) {
		requestStack.add(request);
	}

	public static synchronized void executeRequest() {
		ChatReqSender request;
		request = popRequest();
		if (request != null) {
			request.post(MyApp.gApp);
		}

	}

	/** 有网时取出队首请求，否则把队列存入数据库 */
	public static synchronized ChatReqSender popRequest() {
		ChatReqSender request = null;
		if (requestStack.size() > 0
				&& UtilNet.getInstance(MyApp.gApp).isConnected()) {
			request = requestStack.removeFirst();
		} else {
			if (requestStack.size() > 0) {
				saveRequestToStore();
			}
		}
		return request;
	}

	public static void saveRequestToStore() {
		try {
			Trace.i(Chat.TAG, "requestStack.size(): " + requestStack.size());
			for (int i = 0; i < requestStack.size(); i++) {
				StringPools.mDBManager
						.insertOneMsgChat((ChatEntity) requestStack.get(i));
			}
			requestStack.clear();
		} catch (Exception e) {
			Trace.e(e.toString());
		}
	}

	public static void getRequestFromStore() {

		try {

			ArrayList<ChatEntity> mChats = StringPools.mDBManager
					.getAllMsgChat();
			for (int i = 0; i < mChats.size(); i++) {
				addRequestToRequestQueue(mChats.get(i));
			}
		} catch (Exception e) {
			Trace.e(e.toString());
		}
	}
}
