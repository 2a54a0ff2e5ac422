/*
 * Loads one conversation into mClient.mMsgView.mChatAllMsg, first from the local database cache
 * and then from the server. onPreExecute fills the list from one page of cached ChatInfo rows
 * through initChatData and setCacheData, and records in isNull whether none came back.
 * doInBackground asks the server for the message array only while the network is connected.
 * onPostExecute parses each server entry with parseMsg and appends it, then removes the cached
 * entries that were there before, so only server messages remain, and sends what=5 to mMsgHandler.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.domian.ChatInfo;
import com.caltatec.msg.view.MsgChatView;
import com.caltatec.util.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgArrayTask extends AsyncTask<MsgChatView, Void, Void> {
	private ArrayList<ChatInfo> chatArray;
	private JJDDClient mClient = null;
	private JSONObject mChatInfoList = null;
	/**
	 * Set in onPreExecute when no cached message was loaded, and read in doInBackground to decide
	 * whether to toast about missing offline data.
	 */
	private boolean isNull = false;  //是否离线加载
	/**
	 * mMsgConObj and mMsgType hold the values of the entry parseMsg handled last and are
	 * overwritten on each call.
	 */
	private JSONObject mMsgConObj;
	private int mMsgType;
	
	public ChatMsgArrayTask(JJDDClient mainActivity) {
		this.mClient = mainActivity;
	}

	@Override
	protected void onPreExecute() {
	  if(!initChatData()){
		  	isNull=true;
	  }
      super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(MsgChatView... views) {
		// When offline, mChatInfoList stays null, so onPostExecute leaves the cached list as it
		// is.
		if(NetworkHelper.getInstance(mClient).isConnected()){
			mClient.mMsgView.isFirstLogin= false;//第一次进入的标识	
			mChatInfoList =mClient.mMsgView.mChatBizManger.getMsgArray(mClient.mMsgView.mMsgObj.getFriendUid(), mClient.mMsgView.mMsgObj.getToken(),"0");
			// The toast appears only when the server returned nothing and the cache was empty as
			// well.
			if(mChatInfoList==null && isNull){
				 DialogManager.getInstance(mClient).showShortToast("当前离线网络，没有缓存数据。");
			 }
		}else{
			if(isNull){
			 DialogManager.getInstance(mClient).showShortToast("当前离线网络，没有缓存数据。");	
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {

		if (mChatInfoList != null && mClient.mMsgView != null) {
			// oldCount marks where the cached entries end, because server entries are appended
			// after them.
			int oldCount = mClient.mMsgView.mChatAllMsg.size();
			String oldLastMsgId = mClient.mMsgView.lastMsgId;
			try {
				JSONArray array = mChatInfoList.getJSONArray("data");
				int status = mChatInfoList.getInt("status");
				// A non-zero status leaves the cached list and lastMsgId unchanged.
				if (status == 0) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject res = array.getJSONObject(i);
	                    // The id of the first array element becomes lastMsgId.
	                    if(i==0){
	                    	mClient.mMsgView.lastMsgId=res.getString("id");
	                    	//记录从服务器加的最后一条消息Id
	                    }
	                    parseMsg(res);
					}
					// Runs only after every entry has parsed, e.g. 20 cached entries plus 15
					// parsed ones leave the 15.
					mClient.mMsgView.mChatAllMsg.subList(0, oldCount).clear();
					mClient.mMsgView.mMsgHandler.sendEmptyMessage(5);
				}
			}catch (Exception e) {
				e.printStackTrace();
				// On any failure the server entries appended so far are removed and lastMsgId is
				// restored, so the list goes back to its cached state.
				mClient.mMsgView.mChatAllMsg.subList(oldCount, mClient.mMsgView.mChatAllMsg.size()).clear();
				mClient.mMsgView.lastMsgId = oldLastMsgId;
			} finally{
				DialogManager.getInstance(mClient).hideLoadingDialog();
			}
		}
		// Cleared so a later pass does not reparse the same reply; the loading dialog is hidden
		// whether or not a reply came.
		mChatInfoList = null;
		DialogManager.getInstance(mClient).hideLoadingDialog();
		super.onPostExecute(v);
	}

	

	/**
	 * Builds one ChatMessage from a server JSON entry, sends it to chatHandler as what=8 and
	 * appends it to mChatAllMsg unless its id is null or "0". For type 5, cont is a JSON object
	 * passed to setPhotoCommit; type 17 is handled as voice, with seconds_num as its length and
	 * the last path segment of cont as its encode file name; any other type stores cont as text. A
	 * missing key throws JSONException, and the entry is then neither sent nor added.
	 */
	public void parseMsg(JSONObject res) {
		Common.logD("ui_talk", "Get one chat msg of Json Array is -->" + res);
		ChatMessage mMsgObj = new ChatMessage();
		try {
			Common.logD("ui_talk", "Messag id  of Json Array is -->" +  res.getString("id"));
		    mMsgObj.setMsgTime(res.getString("time"));
		    mMsgType=res.getInt("type");
			mMsgObj.setMsgType(mMsgType);
			
			switch (mMsgType) {
			case 5:
				   mMsgConObj=res.getJSONObject("cont");
				   mClient.mMsgView.setPhotoCommit(mMsgConObj,mMsgObj);
                break;
			case 17:
					String mMsgCon =res.getString("cont");
					 mMsgObj.setSoundLength(res.getInt("seconds_num"));
					// e.g. a cont of .../v/abc.spx gives abc.spx, because the replace strips the
					// slash that substring keeps.
					String c = mMsgCon.substring(mMsgCon.lastIndexOf("/")).replace("/", "");
					Common.logD("jni", "c="+c);
					mMsgObj.setEncodeFileName(c);
					mMsgObj.setContent(mMsgCon);
				break;
		   default:
			 Common.logD("test", "res value is --->"+res.getString("cont"));
			 mMsgObj.setContent(res.getString("cont"));
			 break;
			}
			
			mMsgObj.setMsgStatus(res.getInt("status"));//用这个status，不用send_status,
			mMsgObj.setMsgId(res.getString("id"));
			mMsgObj.setOwnerId(res.getString("send"));
			Common.logD("test", "content value is --->status="+mMsgObj.getMsgStatus()+"-"+res.getString("cont"));
			try {
				Message msg = mClient.mMsgView.mChatBizManger.chatHandler
						.obtainMessage();
				msg.what = 8;
				msg.obj = mMsgObj;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mMsgObj.getMsgId()!=null && !mMsgObj.getMsgId().equalsIgnoreCase("0") ){
				mClient.mMsgView.mChatAllMsg.add(mMsgObj);	
			}	
		} catch (JSONException e) {
		  e.printStackTrace();
		}
	}
	
	
	/**
	 * 取本地缓存消息数据
	 */
	public ArrayList<ChatInfo> getCacheChatInfo(){
		// The offset is page size times page index when the index is from 1 to the page total,
		// else 0. For example, a size of 20 and an index of 2 read rows 40 to 59 of this friend's
		// messages, newest first. Returns null if the query throws.
		int firstIndex=0;
		ArrayList<ChatInfo> resCache=null;
		try {
			if (mClient.mMsgView.mChatCachePageIndex != 0
					&& mClient.mMsgView.mChatCachePageIndex <= mClient.mMsgView.mChatCachePageTotal) {
				firstIndex = mClient.mMsgView.mChatPaginSize* mClient.mMsgView.mChatCachePageIndex;
			} 		
			String sql = "select content,f_id,m_id,time,sdcard_path,sender,status,send_status,msg_type,seconds_num,_id from "
				+ ChatInfo.SCHEMA.getTableName() + " where f_id=? order by time desc  limit ?,?";	
           resCache =  mClient.photoContentProvide. mDbPhoto.queryChatInfoById(sql,
					new String[] {mClient.mMsgView. mMsgObj.getFriendUid(),firstIndex + "", mClient.mMsgView.mChatPaginSize + ""});
		   }catch (Exception e) {
			   e.printStackTrace();
		  } 
		return resCache;
	}
	
	/**
	 * Returns true only when the cache gave at least one row; an exception while loading or
	 * applying it is swallowed and yields false.
	 */
	public boolean initChatData(){
		boolean isCacheTrue=false;
		 try {
	    	chatArray = getCacheChatInfo();
	    	if (chatArray!=null && chatArray.size() > 0) {
					setCacheData();
					isCacheTrue=true;
	        }
			 }catch (Exception e) {
		  }
		 return isCacheTrue;
	}
	
	
	/**
	 * Walks chatArray from last to first, and because the query sorts by time desc, the cached
	 * messages are appended oldest first. The page index is raised so that the next call reads the
	 * next page.
	 */
	public void setCacheData(){
		if(chatArray!=null){

		mClient.mMsgView.mChatCachePageIndex++;  // 本地缓存的索引

	   	int len=chatArray.size()-1;
	   	for(int i=len;i>=0;i--){
		  ChatMessage mMsgObj =new ChatMessage();
		      ChatInfo res = chatArray.get(i);
			    // Rows without a time, or with blank content, are skipped.
			    if(res.time!=null && res.content!=null  && !"".equals(res.content.trim()) ){
					mMsgObj.setMsgId(res.mId);
					mMsgObj.setOwnerId(res.senderId);
					//这里是设置信息的接收时间
					mMsgObj.setMsgTime(res.time);
					String cont = res.content;
					int type = res.msgType;
					int status = res.status;
					Common.logD("chat","cache msg cont = status="+status+"-"+cont);
					mMsgObj.setMsgType(type);
				   if (type == 17) {
						mMsgObj.setSoundLength(res.voiceNum);
						if(cont!=null && !"".equals(cont.trim())){
							if(cont.contains("http")){
								mMsgObj.setEncodeFileName(cont.substring(cont.lastIndexOf("/")).replace("/", ""));
							}else{
								mMsgObj.setEncodeFileName(cont);
							}
							mMsgObj.setContent(Common.mCachePath +"/voices/"+mMsgObj.getEncodeFileName());
						}
					}else if(type==5){
						try {
							JSONObject  mMsgConObj=new JSONObject(cont);
						     mClient.mMsgView.setPhotoCommit(mMsgConObj,mMsgObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					else {
						mMsgObj.setContent(cont);
					}
				
				   // i==len is the oldest row of the page; if that row was skipped, lastMsgId is
				   // not set here.
				   if(i==len){
	                 mClient.mMsgView.lastMsgId=mMsgObj.getMsgId();
				   }
			    mMsgObj.setMsgStatus(res.status);
				mClient.mMsgView.mChatAllMsg.add(mMsgObj);
			  }
		   }
	   	    mClient.mMsgView.mMsgHandler.sendEmptyMessage(5);
		  }else{
			  DialogManager.getInstance(mClient).showLoadingDialog(mClient);
		  }								  
	}
}
