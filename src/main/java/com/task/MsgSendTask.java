/*
 * Loads stored requests into MsgQueue on a background thread. It then starts executing them on the
 * main thread, so execution begins only after the store has been read.
 */
package com.task;

import android.os.AsyncTask;

import com.caltatec.chat.factory.MsgQueue;

public class MsgSendTask extends AsyncTask<Void, Void, Void>{
	@Override
	protected Void doInBackground(Void... params) {
		MsgQueue.getRequestFromStore();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		MsgQueue.executeRequest();
	}
	
}
