/*
 * AsyncTask over MsgChatView whose background and post-execute steps do no work of their own.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;

import com.caltatec.msg.view.MsgChatView;

public class ChatUpdateMsgStatusTask extends AsyncTask<MsgChatView, Void, Void> {
	public MsgChatView mMsgChatView;
	int status;

	@Override
	protected Void doInBackground(MsgChatView... views){
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
	}
}
