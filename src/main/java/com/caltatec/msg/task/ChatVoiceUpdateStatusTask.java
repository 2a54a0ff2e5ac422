/*
 * Tells the server that a voice message was read. On status 0 it sets the ChatMessage status to 2
 * and sends it to chatHandler as what=17 with its sound length; any other status toasts the
 * server's msg. The caller must set message and pass the client as the first execute argument.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;
import android.os.Message;

import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.adapter.ChatMessage;

import org.json.JSONObject;

public class ChatVoiceUpdateStatusTask extends
		AsyncTask<JJDDClient, Void, Void> {
	public JJDDClient mClient;
	public ChatMessage message;
	JSONObject res = null;

	@Override
	protected Void doInBackground(JJDDClient... params) {
		// Kept in the field because onPostExecute needs the client as well.
		mClient = params[0];
		try {
			// 通知服务器更新音频消息状态
			res = mClient.mMsgView.mChatBizManger.voiceRead(message.getMsgId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		try {
			if (res != null) {
				int stat = res.getInt("status");
				if (stat == 0) {
					Message msg = mClient.mMsgView.mChatBizManger.chatHandler
							.obtainMessage();
					message.setMsgStatus(2);
					msg.what = 17;
					msg.arg1 = message.getSoundLength();
					msg.obj = message;
					msg.sendToTarget();
				} else {
					DialogManager.getInstance(mClient).showShortToast(
							res.getString("msg"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(v);
	}
}
