/*
 * Handles chat traffic with the server and saves chat messages to the local database. The network
 * methods run on the caller's thread and send a cookie and user-agent header map built from
 * mClient. Each returns parsed JSON, or null when the request or parsing fails. The constructor
 * starts a looper thread, and ChatHandler saves rows on it from Message objects that carry a
 * ChatMessage. init must run before sendMsg, updateMsgStatus and the SAVE_MSG and SAVE_VOICE
 * cases. Those read chatInitObj or fill chatInfo, and SAVE_MSG also reads the sendMsgStr that
 * sendMsg leaves behind.
 */
package com.caltatec.msg.biz;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.consts.StringPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.domian.ChatInfo;
import com.caltatec.util.FormFile;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.JSONUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatBizManager {
	/**
	 * Never assigned in this class; the owner must set it, because every network method
	 * dereferences it for the host, cookie or uid.
	 */
	public JJDDClient mClient;
	/**
	 * JSON passed to init; its "fid" and "pay_card" values drive sendMsg and updateMsgStatus.
	 */
	JSONObject chatInitObj;
	/**
	 * Last text given to sendMsg, read on the handler thread as the content for SAVE_MSG rows.
	 */
	private String sendMsgStr;
	public String  voiceFileName; 
	private String saveVoiceFileName; 
    public ChatHandler chatHandler;
	/**
	 * Row reused across SAVE_MSG and SAVE_VOICE saves; its content is reset to empty after each
	 * save.
	 */
	ChatInfo chatInfo;
	/**
	 * Values for Message.what handled by ChatHandler; 17 also equals the msgType stored for voice
	 * rows.
	 */
	public static final int SAVE_MSG = 0;
	public static final int SAVE_OR_UP = 8;
	public static final int SAVE_VOICE = 17;
	public static final int UNREAD = 1;
	public static final int READED = 0;
	public static int mNormal = 0;
	public static int mVerifyFail = 1;
	public static int mFileError = 2;
	public static int mErrorTip = 3;

	public static int mMsgInputing = 1;
	public static int mMsgTalking = 2;
	public static int mMsgNormal = 3;
	public ChatBizManager() {
		HandlerThread msgManagerThread = new HandlerThread("chatbiz");
		msgManagerThread.start();
		chatHandler = new ChatHandler(msgManagerThread.getLooper());
	}
	
	
	/**
	 * Must run before sending or saving messages; a null cInfo makes the SAVE_MSG and SAVE_VOICE
	 * cases throw on the handler thread.
	 */
	public void init(ChatInfo cInfo,JSONObject jsonObject) {
		this.chatInfo = cInfo;
		chatInitObj=jsonObject;
	}
	
	/**
	 * Fetches history newer than last_msg_id by GET, with the values appended to the query as
	 * given; a blank body or unparsable JSON gives null.
	 */
	public JSONObject getMsgArray(String fid, String token, String last_msg_id) {
		String path;
		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("Cookie", mClient.mCookie);
		JSONObject json = null;
		try {
			path = mClient.HOST_URL + "/msg/api_get_chat" + "?fid=" + fid + "&token=" + token + "&last_msg_id=" + last_msg_id;
			String resHisotry = JSONUtil.convertStreamToString(HttpUtil.doHttpGetRequest(mParams, path));
			Common.logD("chat", "path=" + path + "Get chat msg Json Array is -->" + resHisotry);
			if (null != resHisotry && !"".equals(resHisotry.trim())) {
				json = new JSONObject(resHisotry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
            json=null;
		}
		return json;
	}
	
	/**
	 * Does not contact the server; it calls $gIM2.changeTypeStatus in the bodyView page, so fid
	 * "42" with status 2 passes {"fid":"42","status":2}. Always returns 0.
	 */
	public int sendCurrMsgStatus(String fid,int status) {
		Common.logD("chat", "changeTypeStatus="+fid+"--status="+status);
		mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gIM2.changeTypeStatus", "{\"fid\":\""+fid+"\",\"status\":"+status+"}");
		return 0;
	}
	
	/**
	 * Uses the "fid" from init's JSON, not the argument; the reply is only logged and 0 is
	 * returned even after a JSONException.
	 */
	public int updateMsgStatus(String fid) {
		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("Cookie", mClient.mCookie);
		mParams.put("User-Agent", StringPools.mUserAgent);
		String path;
		try {
			path = mClient.HOST_URL + "/msg/minus?friend=" + chatInitObj.getString("fid");
			Common.logD("chat","path="+path);
			String res = JSONUtil.convertStreamToString(HttpUtil.doHttpGetRequest(mParams, path));
			Common.logD("chat", "hadread()-------" + res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Posts the text with fid and pay_card taken from init's JSON, not from fId or type; no
	 * connection, a non-JSON reply or a missing key gives null.
	 */
	public JSONObject sendMsg(String fId,String sendMsgStr,int type)
	{
	   this.sendMsgStr = sendMsgStr;
		String path;
		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("Cookie", mClient.mCookie);
		mParams.put("User-Agent", StringPools.mUserAgent);
        JSONObject json=null;
		try {
			mParams.put("fid", chatInitObj.getString("fid"));
			mParams.put("msg", sendMsgStr);
			mParams.put("pay_card", chatInitObj.getInt("pay_card")+"");
			path = mClient.HOST_URL + "/msg/api_chat";
			Common.logD("chat","send Msg path=" + path);
			HttpURLConnection urlConnection = HttpUtil
					.doHttpPostRequest(mParams, path);
			if (null == urlConnection) {
				return null;
			}
			String res = JSONUtil.convertStreamToString(urlConnection);
			Common.logD("ui_talk", "Send msg and return string is --->"
					+ res);
			json= new JSONObject(res);
			Common.logD("chat", "postMsg()-------" + json);
		} catch (JSONException e) {
			e.printStackTrace();
			json=null;
		}
		return json;
	}
    /**
     * Uploads the recording from the cache voices directory as form field "file". Receiver, time,
     * key and pay_card come from stringJsonObject, and seconds_num from voiceTime, so 5 sends "5".
     * A reply of "3" or a missing key gives null.
     */
    public JSONObject sendVoice(int voiceTime,String stringJsonObject,String fileName)
    {
        HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("Cookie", mClient.mCookie);
		mParams.put("User-Agent", StringPools.mUserAgent);
		voiceFileName = fileName;
		saveVoiceFileName = Common.mCachePath+"/voices/" + fileName;
		JSONObject json = null;
		FormFile[] files = new FormFile[1];
		FormFile normal = new FormFile(Uri.fromFile(new File(saveVoiceFileName)), fileName, "file");
		files[0] = normal;
		try {
			JSONObject chatObj = new JSONObject(stringJsonObject);
				
			mParams.put("uid", mClient.uid);
			mParams.put("to_uid", chatObj.getString("fid"));
			mParams.put("time", chatObj.getString("time"));
			mParams.put("key", chatObj.getString("key"));
			mParams.put("pay_card", chatObj.getInt("pay_card")+"");
			mParams.put("seconds_num", Integer.toString(voiceTime));
			mParams.put("add_from", Integer.toString(1));
			mParams.put("type", "voice");
			String res = HttpUtil.upload(mClient,
					UrlPools.mVoidUploadUrl, mParams,
					files);
			if (res.equals("3")) {
				return null;
			} else {
				json = new JSONObject(res);
				Common.logD("chat", "voice=" + json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			json=null;
		}
		return json;
    }
    /**
     * Flags a voice message through GET; any exception, such as a non-JSON reply, is caught and
     * leaves the result null.
     */
    public JSONObject voiceRead(String msgId) {
		JSONObject json=null;
        try {
            String path = mClient.HOST_URL + "/msg/api_set_voice_read" +"?msg_id="+msgId;
            Common.logD("chat", "path=" + path);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Cookie", mClient.mCookie);
            map.put("User-Agent", StringPools.mUserAgent);
            HttpURLConnection httpUrlConn = HttpUtil.doHttpGetRequest(
                    map, path);
          if (null == httpUrlConn) {
             json = null;
            } else {
                String res = JSONUtil.convertStreamToString(httpUrlConn);
                Common.logD("chat", "msg_id=" + msgId + "-res-"+res);
                json = new JSONObject(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return json;
    }

    // Stores sent and received chat messages in the local database on a background thread.
    public class ChatHandler extends Handler {
		public ChatHandler(Looper looper) {
			super(looper);
		}
		/**
		 * Ignores messages with a null obj, and obj must be a ChatMessage. SAVE_VOICE, SAVE_MSG
		 * and any other what value reach the shared chatInfo save below. SAVE_OR_UP builds its own
		 * row and returns early.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				ChatMessage chatMsg = (ChatMessage) msg.obj;
				if (msg.what == SAVE_VOICE) {
                    chatInfo.msgType = 17;
                    chatInfo.voiceNum = msg.arg1;
                    chatInfo.time = chatMsg.getMsgTime();
			    	chatInfo.mId = chatMsg.getMsgId();
                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String fileName = bundle.getString("fileName");
                            if (fileName != null
                                    && !"".equals(fileName)) {
                                // Renames the temporary recording to the message's encoded name;
                                // delete then only removes the temp file if the rename did not
                                // happen.
                                File tempFile = new File(Common.mCachePath + "/voices/" ,fileName);
                                Common.logD("chat", "save chat info " + fileName);
                                if (tempFile.exists() && tempFile.length() > 0) {
                                    tempFile.renameTo(new File(Common.mCachePath + "/voices/"
                                            , chatMsg.getEncodeFileName()));
                                    tempFile.delete();
                                }
                            }
                        }
                        chatInfo.sendStatus = chatMsg.getMsgStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == SAVE_MSG) {
					chatInfo.msgType = 0;
					// Sent text is the default; a non-empty content on the ChatMessage replaces
					// it.
					chatInfo.content = sendMsgStr;
					chatInfo.status = UNREAD;
					chatInfo.mId = chatMsg.getMsgId();
					Common.logD("chat",chatMsg.getMsgId()+"id");
					if (chatMsg.getContent() != null
							&& !"".equals(chatMsg.getContent())) {
						chatInfo.content = chatMsg.getContent().toString();
					}
					chatInfo.time = chatMsg.getMsgTime();
				} 
				else if (msg.what == SAVE_OR_UP) 
				{
					try {
						ChatInfo saveChats = new ChatInfo();
						saveChats.content = chatMsg.getContent().toString();
						// Friend id comes from the currently open message view, not from the
						// message.
						saveChats.fId =mClient.mMsgView.mMsgObj.getFriendUid();
						saveChats.mId = chatMsg.getMsgId();
						saveChats.msgType = chatMsg.getMsgType();
						Common.logD("chat", "save content = " + saveChats.content);
						saveChats.senderId = chatMsg.getOwnerId();
						saveChats.sendStatus = chatMsg.getMsgStatus();
						if (saveChats.msgType == 17) {
							saveChats.voiceNum = chatMsg.getSoundLength();
						}
						saveChats.time = chatMsg.getMsgTime();
						Common.logD("chat", "msg type = " + saveChats.msgType + "stat=" + saveChats.status);
						// Keyed by the message id; the early return skips the shared chatInfo save
						// below, and any exception is only logged.
						mClient.photoContentProvide.mDbPhoto.insertOrReplaceChatInfo(saveChats, new String[] { chatMsg.getMsgId() });
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

                }
				try {
					mClient.photoContentProvide.mDbPhoto.insertOrReplaceChatInfo(chatInfo, new String[] { chatMsg.getMsgId() });
					// Cleared so a later voice save, which never sets content, does not inherit
					// the previous text.
					chatInfo.content = "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	}

}
