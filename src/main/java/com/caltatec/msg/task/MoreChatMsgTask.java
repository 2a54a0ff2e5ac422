/*
 * Loads an older page of chat messages for the current friend and prepends them to the shared list
 * in mClient.mMsgView. When the network is connected, doInBackground asks mChatBizManger for
 * messages starting from lastMsgId; otherwise it reads one page of rows from the local database.
 * onPostExecute turns whichever result exists into ChatMessage objects and advances
 * mChatCachePageIndex. It also updates lastMsgId for the next request, hides the "more" row when
 * the page is short, and sends handler code 7. The progress bar and arrow icon set in onPreExecute
 * are restored in onPostExecute.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;
import android.os.Message;
import android.view.View;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.domian.ChatInfo;
import com.caltatec.msg.view.MsgChatView;
import com.caltatec.util.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChatMsgTask extends AsyncTask<MsgChatView, Void, Void>{

	private JJDDClient mClient;
	
	public MoreChatMsgTask(JJDDClient client){
		this.mClient = client;
	}
	/**
	 * Filled only on the online path; onPostExecute checks it for null to choose between the
	 * server result and the cached rows in chatArray.
	 */
	private JSONObject mChatInfoList = null;
	private ArrayList<ChatInfo> chatArray;
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		mClient.mMsgView.mChatListProBar.setVisibility(View.VISIBLE);
		mClient.mMsgView.mMoreTxt.setCompoundDrawablesWithIntrinsicBounds(mClient.getResources().getDrawable(R.drawable.more_arrow_down), null, null, null);
	}
	
	@Override
	protected Void doInBackground(MsgChatView... params) {
		try{
		    if(NetworkHelper.getInstance(mClient).isConnected()){
		    	// Any exception leaves mChatInfoList null, so onPostExecute takes the cache
		    	// branch, which adds nothing because chatArray was never filled.
		    	mChatInfoList = mClient.mMsgView.mChatBizManger.getMsgArray(mClient.mMsgView.mMsgObj.getFriendUid(), mClient.mMsgView.mMsgObj.getToken(), mClient.mMsgView.lastMsgId);
		    }else{
		    	chatArray = getCacheChatInfo();
		    }
		   }catch(Exception e){
		     e.printStackTrace();
		  }
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mClient.mMsgView.mChatListProBar.setVisibility(View.INVISIBLE);
		mClient.mMsgView.mMoreTxt.setCompoundDrawablesWithIntrinsicBounds(mClient.getResources().getDrawable(R.drawable.more_arrow_up), null, null, null);
		if(mChatInfoList!=null){
			try{
				// "data" is read before status is checked, so a response without that key throws,
				// is only logged, and adds no messages.
				JSONArray array = mChatInfoList.getJSONArray("data");
				int status = mChatInfoList.getInt("status");
				if(status==0){
					mClient.mMsgView.mChatCachePageIndex++;
					// len is the last index, so len<9 means fewer than ten entries: 10 entries
					// give len 9 and keep the "more" row, while 9 entries give len 8 and hide it.
					int len = array.length()-1;
					if(len<9){
						mClient.mMsgView.mMsgMoreLinLayout.setVisibility(View.GONE);
					}
					// Walking backwards while parseMsg inserts each message at index 0 leaves
					// element 0 at the front of mChatAllMsg, and its id becomes lastMsgId for the
					// next page.
					for(int i=len;i>=0;i--){
						JSONObject res = array.getJSONObject(i);
						if(i==0){
						mClient.mMsgView.lastMsgId = res.getString("id");
						}
						parseMsg(res);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		} else{
			setCacheData();
		}
		// Sent on both branches, including when nothing was added.
		mClient.mMsgView.mMsgHandler.sendEmptyMessage(7);
		mChatInfoList = null;
		super.onPostExecute(result);
	}

	/**
	 * Builds one ChatMessage from a server JSON object, inserts it at the front of mChatAllMsg and
	 * posts it to chatHandler with code 8; a missing key is logged and the message is not added.
	 */
	public void parseMsg(JSONObject res){
			Common.logD("chat", "Get one chat msg of Json Array is -->"+res);
			ChatMessage mMsgObj = new ChatMessage();
			try{
				Common.logD("chat", "Messag id  of Json Array is -->"+res.getString("id"));
				mMsgObj.setMsgTime(res.getString("time"));
				int mMsgType = res.getInt("type");
				mMsgObj.setMsgType(mMsgType);
				switch(mMsgType){
				case 17:
					String mMsgCon = res.getString("cont");
					mMsgObj.setSoundLength(res.getInt("seconds_num"));
					// Keeps only the last path segment: "a/b/c" gives "/c" and removing "/" leaves
					// "c".
					mMsgObj.setEncodeFileName(mMsgCon.substring(mMsgCon.lastIndexOf("/")).replace("/", ""));
					mMsgObj.setContent(mMsgCon);
					break;
				case 5:
					JSONObject mMsgConObj = res.getJSONObject("cont");		
					// Type 5 content is a JSON object passed to setPhotoCommit to fill mMsgObj,
					// while any other type stores "cont" as plain text.
					mClient.mMsgView.setPhotoCommit(mMsgConObj, mMsgObj);
					break;
				default:
				Common.logD("test", "res value is --->"+res.getString("cont"));
				mMsgObj.setContent(res.getString("cont"));
				break;	
				}
				mMsgObj.setMsgStatus(res.getInt("status"));
				mMsgObj.setMsgId(res.getString("id"));
				mMsgObj.setOwnerId(res.getString("send"));
				mClient.mMsgView.mChatAllMsg.add(0,mMsgObj);
				try{
					// Posting failures are caught separately, so the message stays in mChatAllMsg
					// even if the handler cannot be reached.
					Message msg = mClient.mMsgView.mChatBizManger.chatHandler.obtainMessage();
					msg.what = 8;
					msg.obj = mMsgObj;
					msg.sendToTarget();
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(JSONException e){
				e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns up to mChatPaginSize rows for the friend, newest first, skipping the pages already
	 * loaded; returns null on any exception.
	 */
	public ArrayList<ChatInfo> getCacheChatInfo(){
		ArrayList<ChatInfo> list = null;
		try{
		int firstIndex = 0;
		if(mClient.mMsgView.mChatCachePageIndex!=0){
			int pageIndex = mClient.mMsgView.mChatCachePageIndex;
			int pageTotal = mClient.mMsgView.mChatCachePageTotal;
			// The offset is page size times pages loaded, so a page size of 10 at index 2 runs
			// LIMIT 20,10.
			firstIndex = mClient.mMsgView.mChatPaginSize*mClient.mMsgView.mChatCachePageIndex;
		}
		String sql = "select content,f_id,m_id,time,sdcard_path,sender,send_status,status,msg_type,seconds_num,_id from "+ChatInfo.SCHEMA.getTableName()+" where f_id=? order by time desc  limit ?,?";
		list = mClient.photoContentProvide.mDbPhoto.queryChatInfoById(sql, new String[]{mClient.mMsgView.mMsgObj.getFriendUid(),firstIndex+"",mClient.mMsgView.mChatPaginSize+""});
			}catch(Exception e){
			e.printStackTrace();
	 }
		return list;
	}
	
	/**
	 * Rows arrive newest first and each is inserted at index 0, so the last row ends up first in
	 * the list and supplies lastMsgId.
	 */
	public void setCacheData(){
		if(chatArray!=null){
			mClient.mMsgView.mChatCachePageIndex++;
			int len = chatArray.size();
			// Compares the full size here, so fewer than ten rows hides the "more" row.
			if(len<10){
				mClient.mMsgView.mMsgMoreLinLayout.setVisibility(View.GONE);
			}
			for(int i =0;i<len;i++){
				ChatMessage mMsgObj = new ChatMessage();
				ChatInfo res = chatArray.get(i);
				mMsgObj.setMsgId(res.mId);
				mMsgObj.setOwnerId(res.senderId);
				mMsgObj.setMsgTime(res.time);
				String cont = res.content;
				int type = res.msgType;
				Common.logD("chat", "cache msg type = "+type+"-cont="+cont);
				mMsgObj.setMsgType(type);
				if(i==len-1){
					mClient.mMsgView.lastMsgId = res.mId;
				}
				if(type==17){
					mMsgObj.setSoundLength(res.voiceNum);
					// A null or blank path leaves the encoded file name unset.
					if(cont!=null&&!"".equals(cont.trim())){
					mMsgObj.setEncodeFileName(cont.substring(cont.lastIndexOf("/")).replace("/", ""));
					}
				}else if(type==5){
					try {
						JSONObject mMsgConObj = new JSONObject(cont);
						mClient.mMsgView.setPhotoCommit(mMsgConObj, mMsgObj); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					mMsgObj.setContent(cont);
				}
				mMsgObj.setMsgStatus(res.status);
				mClient.mMsgView.mChatAllMsg.add(0,mMsgObj);
			}
		}
	}
}
