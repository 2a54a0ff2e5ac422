/*
 * Persists a chat-list sync result off the main thread. The constructor copies the list, the sync
 * messages and the last sync time out of a BackChatList, and doInBackground writes the list to the
 * database before passing the messages and time to ParamUtil.updateDbAndSyncTime.
 */
package com.task;

import android.os.AsyncTask;

import com.conts.StringPools;
import com.entity.ChatEntity;
import com.caltatec.chat.entity.BackChatList;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.login.factory.ParamUtil;

import java.util.ArrayList;

public class ChatListCache extends AsyncTask<Void, Void, Void>{
	private ArrayList<ChatListEntity> list;
	private ArrayList<ChatEntity> mEntity;
	private String  mtime;
	public ChatListCache(BackChatList mBack){
		list = mBack.list;
		mEntity = mBack.sync_msg_data;
		mtime = mBack.last_sync_mtime;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// A null or empty list skips only the insert; the sync-time update below still runs.
		if(list != null && list.size()>0){
			StringPools.mDBManager.insertOrUpdateChatLists(list);
		}
		ParamUtil.updateDbAndSyncTime(mEntity, mtime);
		return null;
	}
}
