/*
 * Uploads a recorded voice message in the background (its sound length, mMsgView.mData and its
 * encode file name) and updates the ChatMessage from the reply, following the same flow as text
 * sending. A resend is toasted at start, a failure sets the flag to 1, and success clears the flag
 * and copies in the server's msg_id and time. mMsgHandler gets what=5 in every case.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.view.MsgChatView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSendVoiceTask extends AsyncTask<ChatMessage, Void, Void> {
	private ChatMessage mMegObj;
	private MsgChatView.MsgHandler mMsgHandler;
	private JJDDClient mClient;
	private JSONObject resutlObj = null;

	public ChatSendVoiceTask(JJDDClient mClient, MsgChatView.MsgHandler mMsgHandler,
			ChatMessage mChatMsg) {
		super();
		this.mClient = mClient;
		this.mMsgHandler = mMsgHandler;
		this.mMegObj = mChatMsg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mMegObj.getFlag() != 0) {
			DialogManager.getInstance(mClient).showShortToast("重新发送");
		}
	}

	@Override
	protected Void doInBackground(ChatMessage... params) {
		resutlObj = mClient.mMsgView.mChatBizManger.sendVoice(mMegObj
				.getSoundLength(), mClient.mMsgView.mData, mMegObj
				.getEncodeFileName());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Stays empty unless the send succeeds; it then holds the local encode file name from
		// before the server's name replaces it.
		String fileName = "";
		if (resutlObj != null) {
			try {
				if (resutlObj.getInt("status") != 0) {
					DialogManager.getInstance(mClient).showShortToast("发送失败");
					mMegObj.setFlag(1);
				} else {
					if (mMegObj.getFlag() != 0) {
						DialogManager.getInstance(mClient)
								.showShortToast("发送成功");
					}
					fileName = mMegObj.getEncodeFileName();
					mMegObj.setMsgId(resutlObj.getString("msg_id"));
					mMegObj.setMsgTime(resutlObj.getString("time"));
					mMegObj.setFlag(0);
					try {
						// A missing or empty voice_url keeps the local content and file name.
						String voiceName = resutlObj.getString("voice_url");
						if (voiceName != null && !"".equals(voiceName)) {
							mMegObj.setContent(voiceName);
							// The new name keeps its leading slash, e.g. .../v/a.spx gives /a.spx.
							mMegObj.setEncodeFileName(voiceName.substring(voiceName.lastIndexOf("/")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Common.logD("chat", "send voice time ="
							+ mMegObj.getMsgTime());
				}
				mMsgHandler.sendEmptyMessage(5);
				boolean isCallback = resutlObj.getBoolean("callback");
				if (isCallback) {
					mClient.mViewManager.mViewJsInterface.callJs("bodyView",
							resutlObj.getString("callback_function"), resutlObj
									.getString("callback_args"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Sent whatever the status: chatHandler gets what=17 with the earlier file name in the
			// bundle and the sound length in arg1.
			try {
				Message msg = mClient.mMsgView.mChatBizManger.chatHandler
						.obtainMessage();
				msg.what = 17;
				Bundle bundle = new Bundle();
				bundle.putString("fileName", fileName);
				msg.setData(bundle);
				msg.arg1 = mMegObj.getSoundLength();
				msg.obj = mMegObj;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		} else {
			DialogManager.getInstance(mClient).showShortToast("发送失败");
			mMegObj.setFlag(1);
			mMsgHandler.sendEmptyMessage(5);
		}
	}
}
