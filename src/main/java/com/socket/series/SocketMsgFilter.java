/*
 * Turns raw socket text lines into SocketMsg objects and hands each one to every registered
 * handler whose action, type and uid match. Each call is posted through the given Android Handler.
 * Lines are buffered in a static list shared by all instances until at least one registration
 * exists, so lines that arrive before any registration are delivered later in arrival order. A
 * bare "KICKOUT" line becomes a prebuilt SYS message passed along through the socketMsg field.
 */
package com.socket.series;

import android.os.Handler;
import android.text.TextUtils;

import com.caltatec.MyApp;
import com.socket.entity.SocketMsg;
import com.socket.entity.SocketMsgEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通知SocketMsg改变信息
 */
public class SocketMsgFilter {
	private static List<String> messages = new ArrayList<String>();
	Handler mHandler;

	public SocketMsgFilter(Handler handler) {
		mHandler = handler;
	}

	SocketMsg socketMsg;
	/**
	 * 	socket收到新消息通知调用方法
	 * @param mMsg
	 */
	public void notifyFilterMsg(String mMsg) {
		// socketMsg is reset so that a system message built in a previous call is not reused.
		socketMsg = null;

		if (!TextUtils.isEmpty(mMsg)) {
			if (!handleSysMsg(mMsg,socketMsg)) {
				messages.add(mMsg);
				SocketMsg sysMsg = socketMsg;

				if (SocketRegister.mRegisterList.size() == 0
						&& MyApp.gApp != null) {
					MyApp.gApp.regSocketMsgReceiver();
				}

				if (SocketRegister.mRegisterList.size() > 0) {
					for (int i = 0; i < messages.size(); i++) {
						// Only the newest line, the one just added, can use the prebuilt KICKOUT
						// message; every other queued line is parsed with bornSocketMsg.
						socketMsg = (i == messages.size() - 1 && sysMsg != null) ? sysMsg
								: bornSocketMsg(messages.get(i));
						
						// 需要调到主线程,因为界面注册需要在主线程上
						for (SocketMsgEntity socketRegist : SocketRegister.mRegisterList) {
							// A registration matches when its Action and its Type each equal the
							// message's value or are "ALL" in any case. An empty Uid matches any
							// uid; otherwise the Uid must equal the message's uid or be "ALL".
							if ((socketRegist.Action.equals(socketMsg.Action) || socketRegist.Action
									.toUpperCase(Locale.getDefault()).equalsIgnoreCase("ALL"))
									&& (socketRegist.Type.equals(socketMsg.Type) || socketRegist.Type
											.toUpperCase(Locale.getDefault()).equalsIgnoreCase("ALL"))) {
								if (TextUtils.isEmpty(socketRegist.Uid)) {
									postMsg(socketRegist, socketMsg);
								} else if (socketRegist.Uid.equals(socketMsg.Uid)
										|| socketRegist.Uid
												.toUpperCase(Locale.getDefault()).equalsIgnoreCase("ALL")) {
									postMsg(socketRegist, socketMsg);
								}
							}
						}
						
					}
					// The queue is cleared only after delivery, so with no registrations the lines
					// stay queued for a later call.
					messages.clear();
				}
			}
		}
	}

	void postMsg(final SocketMsgEntity sr, final SocketMsg msg) {
		// Without a Handler nothing is delivered.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					sr.handler.OnMsgRecived(msg);
				}
			});
		}
	}

	/**
	 * 	处理KICKOUT系统消息，返回true时该消息不再分发
	 * @param mMsg
	 */
	private boolean handleSysMsg(String mMsg,SocketMsg mSocketMsg) {
		boolean isHasMsg =false;
		try {
			// Returns false for KICKOUT too, so it is still queued and delivered. The result is
			// true only when an exception occurs, which drops the line.
			if (mMsg.trim().equalsIgnoreCase("KICKOUT") ) {
				mSocketMsg =new SocketMsg();
				mSocketMsg.Action ="SYS";
				mSocketMsg.Type ="KICKOUT";
				mSocketMsg.Content ="KICKOUT";
				socketMsg = mSocketMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isHasMsg =true;//清空掉
		}

		return isHasMsg;
	}
	
	/**
	 *	解析Socket返回内容，转实体类
	 * @param msgstr
	 */
	public static SocketMsg bornSocketMsg(String msgstr)
	{
		SocketMsg sMsg = null;
		try {

			sMsg = new SocketMsg();

			// Example: "NOTIFY:msg,42,{..}" gives Type "msg", Uid "42" and Content "{..}", and
			// "ACTION:a:b" gives Content "b". A line without ":" returns a SocketMsg whose fields
			// are all null. A NOTIFY line missing a comma throws, which is caught and leaves the
			// fields set so far.
			if (msgstr.indexOf(":") != -1) {
				if ("NOTIFY"
						.equalsIgnoreCase(msgstr.substring(0,
								msgstr.indexOf(":")))) {//NOTIFY:type,uid,content
					sMsg.Action = "NOTIFY";

					msgstr = msgstr.substring(msgstr.indexOf(":") + 1);
					sMsg.Type = msgstr.substring(0, msgstr.indexOf(","));
					msgstr = msgstr.substring(msgstr.indexOf(",") + 1);
					sMsg.Uid = msgstr.substring(0, msgstr.indexOf(","));
					msgstr = msgstr.substring(msgstr.indexOf(",") + 1);
					sMsg.Content = msgstr;
				}else if(msgstr.substring(0, msgstr.indexOf(":")).equalsIgnoreCase("ACTION")){
					msgstr = msgstr.substring(msgstr.indexOf(":") + 1);
					sMsg.Action = "ACTION";
					sMsg.Type = "TYPING";
					sMsg.Content = msgstr.substring(msgstr.indexOf(":") + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sMsg;
	}
}
