/*
 * Handles incoming socket messages for the app. OnMsgRecived records whether the app is in the
 * foreground, then routes by type to chat, visit, notice or kickout parsing. Each parser reads
 * JSON content. In the background it posts a system notification; in the foreground it hands the
 * message to mApp.mISocketRegister and may play a sound. Chat messages are also stored through
 * StringPools.mDBManager before that split. Notifications are built by bornNotification and always
 * posted under id 1499, so a newer one replaces the older one.
 */
package com.socket.series;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextUtils;

import com.conts.IntPools;
import com.conts.StringPools;
import com.db.XmlDB;
import com.entity.ChatEntity;
import com.entity.ParamMyInfo;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.login.Login;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.socket.HttpCallbackHandler;
import com.socket.entity.SocketMsg;
import com.socket.factory.ISocketMsgHandler;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.MIUIUtils;
import com.util.TimeHelper;
import com.util.UtilApk;
import com.util.UtilParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket收消息处理者，所有socket消息接收者可单独成类
 */
public class SocketHandlerChat implements ISocketMsgHandler {
	public static final String TAG = "SocketHandlerChat";
	private MyApp mApp;

	public SocketHandlerChat(MyApp application) {
		mApp = application;
	}

	/**
	 * 记录应用是否在前台，并按消息类型分发处理
	 */
	@Override
	public void OnMsgRecived(final SocketMsg mSocketMsg) {
		// The flag is stored on mApp before dispatch because parseChat, parseVisit and parseNotice
		// each read mApp.isAppOnForeground to choose between a notification and an in-app
		// callback.
		if (ActPools.isAppOnForeground(mApp)){
			mApp.isAppOnForeground =true;
		}else{
			mApp.isAppOnForeground =false;
		}

		// Type matching is case-sensitive, and types not listed here are ignored.
		if ("msg".equals(mSocketMsg.Type)) {

			parseChat(mSocketMsg);

		} else if ("visit".equals(mSocketMsg.Type)) {

			parseVisit(mSocketMsg);

		} else if ("event".equals(mSocketMsg.Type) ||
				"notice".equals(mSocketMsg.Type) || "kiss".equals(mSocketMsg.Type)) {
			parseNotice(mSocketMsg);

		} else if ("kickout".equals(mSocketMsg.Type)
				|| "locked".equals(mSocketMsg.Type)) {
			parseKickout(mSocketMsg);
		}
	}

	/**
	 * 处理event、notice、kiss消息：后台时显示通知，前台时回调给界面并提示音
	 */
	private void parseNotice(SocketMsg mSocketMsg) {
		String openCallback = null;
		try {
			// isMute 0, the default, allows the in-app sound in the foreground branch.
			int isMute =XmlDB.getInstance(mApp).getKeyIntValue("isMute", 0);
			JSONObject json = new JSONObject(mSocketMsg.Content);
			Trace.i(TAG, "json: "+json);
			// With push_device 1 in the background, the notification goes through
			// showNotification1 so a "web?url=" callback can open a page, and the method stops. In
			// the foreground this block only sets openCallback and falls through to the normal
			// path.
			if (!json.isNull("push_device") &&
					json.getInt("push_device") == 1) {
				openCallback = json.getString("callback_open");

				if (!mApp.isAppOnForeground) {
					// The notification is shown when MIUIUtils.isMIUI() returns 0; otherwise it is
					// shown only when the content carries mi_notify 1.
					if (MIUIUtils.isMIUI() == 0 || json.optInt("mi_notify", 0) == 1) {
						showNotification1("new_messages",
								json.getString("push_content"),
								"新消息", 1, 0, openCallback);
					}
					return;
				}
			}

			if (!json.isNull("callback_open")) {
				openCallback = json.getString("callback_open");
			}

			if (!mApp.isAppOnForeground) {
				JSONObject j = new JSONObject(mSocketMsg.Content);
				if (MIUIUtils.isMIUI() == 0 || j.optInt("mi_notify", 0) == 1) {
					// The fans and friend counters are raised only for kiss messages whose
					// notification is actually shown.
					if ("kiss".equals(mSocketMsg.Type)){
						try {
							String t = j.getString("kiss_type");
							if (TextUtils.equals("fans_all", t)){
								MyApp.fans_new++;
							}
							if (TextUtils.equals("friend", t)){
								MyApp.friend_new++;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// push_content is passed as title and "新消息" as message; bornNotification
					// crosses them, so the heading reads "新消息" and the text is push_content.
					showNotification("new_messages",
							json.getString("push_content"),
							"新消息", 1, 0, openCallback);
				}
			} else if (mApp.mISocketRegister != null) {
				mApp.mISocketRegister.notice(mSocketMsg);
				if (isMute == 0) {
					mApp.alertNewMsg(R.raw.news);
				}
			}
		} catch (Exception e) {
			// Any JSON error, such as a missing push_content, is printed and the message is
			// dropped.
			e.printStackTrace();
		}
	}

	/**
	 * 谁看过我收到通知,根据设置来确定是否显示
	 * @param mSocketMsg
	 */
	private void parseVisit(SocketMsg mSocketMsg) {
		String openCallback = null;
		try {
			// pushVisit defaults to 1; only a stored 0 turns visit notices off, in both foreground
			// and background.
			int isPush =XmlDB.getInstance(mApp).getKeyIntValue("pushVisit", 1);
			if (isPush != 0){
				JSONObject json = new JSONObject(mSocketMsg.Content);
				if (!json.isNull("callback_open")) {
					openCallback = json.getString("callback_open");
				}

				if (!mApp.isAppOnForeground) {
					if (MIUIUtils.isMIUI() == 0 || json.optInt("mi_notify", 0) == 1) {
						// A background visit without push_content shows nothing.
						if (!json.isNull("push_content")){
							showNotification("new_messages",
									json.getString("push_content"),
									"新消息", 1, 0, openCallback);
						}
					}
				} else if (mApp.mISocketRegister != null) {
					mApp.mISocketRegister.notice(mSocketMsg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *	接收聊天消息，入库并通知或回调给界面
	 * @param mSocketMsg
	 */
	public void parseChat(SocketMsg mSocketMsg) {
		Trace.i(TAG, "mSocketMsg.Content: " + mSocketMsg.Content);
		ChatEntity mChatEntity = null;
		try {
			mChatEntity = MyApp.getSelfGson().fromJson(mSocketMsg.Content, ChatEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Content that fails to parse, or parses to null, ends the method before anything is
		// stored.
		if (mChatEntity == null) { return; }
		// Every received chat is stored as unread before the chat list is updated.
		mChatEntity.is_read =0;
		StringPools.mDBManager.insertOneChat(mChatEntity);
		// Messages sent by the signed-in uid update the chat list with false and other senders
		// with true. A null ParamInit.mParamInfo counts as another sender.
		if (ParamInit.mParamInfo != null
				&& TextUtils.equals(ParamInit.mParamInfo.uid, mChatEntity.send_uid)) {
			Trace.i(Chat.TAG, "do not add one unread message.");
			StringPools.mDBManager.insertOrUpdateChatList(mChatEntity, false);
		} else {
			StringPools.mDBManager.insertOrUpdateChatList(mChatEntity, true);
		}

		if (!mApp.isAppOnForeground) {
			if (MIUIUtils.isMIUI() == 0 ||mChatEntity.mi_notify ==1) {
				// msg_unread grows with each background notification and is passed as the number
				// argument.
				MyApp.msg_unread ++;
				int isHide =XmlDB.getInstance(mApp).getKeyIntValue("pushDetailHidden", 0);
				// pushDetailHidden 1 replaces the message text with a generic line; the default 0
				// shows push_content.
				if (isHide == 1) {
					showNotification("new_messages", "您有新消息", "新消息", 1, MyApp.msg_unread, mChatEntity.callback_open);
				} else {
					showNotification("new_messages", mChatEntity.push_content,
							"新消息", 1, MyApp.msg_unread, mChatEntity.callback_open);
				}
			}
		} else if (mApp.mISocketRegister != null) {
			int isMute =XmlDB.getInstance(mApp).getKeyIntValue("isMute", 0);
			Trace.i(Chat.TAG, "isMute: " + isMute);
			// The sound plays only for messages from someone other than the signed-in uid and only
			// when isMute is 0. The screen callback push runs either way.
			if ((ParamInit.mParamInfo == null || !TextUtils.equals(ParamInit.mParamInfo.uid, mChatEntity.send_uid))
					&& isMute == 0) {
				mApp.alertNewMsg(R.raw.news);
			}
			mApp.mISocketRegister.push(mChatEntity);
		}
	}

	/**
	 * 生成消息摘要文本
	 * @param mEntity
	 * @return
		 */
	public static Editable bornMsgContent(ChatEntity mEntity) {
		// A null entity returns null. Example: nickname "nick" with type 1 becomes "nick：[图片]"
		// before bornSpan, while types other than 0 to 3 and -1 give just "nick：".
		Editable mEditable =  null;
		if(mEntity != null){
			StringBuilder mMsgTxt =new StringBuilder(mEntity.nickname);
			mMsgTxt.append("：");

			switch (mEntity.type) {//消息类型 ：0 文本消息   1 图片消息   2 地图消息   3 语音消息   -1 系统消息
				case 0:
					// Text holding any emoji, as counted by UtilParser.isHasEmojNum, is summarised
					// as "[Emoj表情]" instead of the raw text.
					if (mEntity.content != null && UtilParser.isHasEmojNum(MyApp.gApp, mEntity.content.toString()) > 0) {
						mMsgTxt.append("[Emoj表情]");
					} else {
						mMsgTxt.append(mEntity.content);
					}
					break;
				case 1:
					mMsgTxt.append("[图片]");
					break;
				case 2:
					mMsgTxt.append("[地图]");
					break;
				case -1:
					mMsgTxt.append(UtilParser.convetToNotice(mEntity.content.toString(),MyApp.gApp));
					break;
				case 3:
					mMsgTxt.append("[语音消息]");
					break;
			}

			mEditable = UtilParser.bornSpan(mMsgTxt.toString(),MyApp.gApp);
		}
		return mEditable;
	}
	
	/**
	 *  帐号被踢出或被锁定
	 * @param mSocketMsg
	 */
	public void parseKickout(SocketMsg mSocketMsg) {
		// The account is cleared and isKickOut set before the content is read, so a malformed
		// payload still logs the user out and only leaves mKickOutDes unchanged.
		ParamUtil.getInstance().clearOldAccountInfo(MyApp.gApp);
		MyApp.isKickOut =true;
		try {
			JSONObject jObject = new JSONObject(mSocketMsg.Content);
			if (jObject != null) {
				// optString returns "" when "content" is absent.
				MyApp.mKickOutDes = jObject.optString("content");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Activity mAct = UtilApk.getCurrentActivity(mApp);
		// Outside Home a dialog is shown on the current activity, and on Home a "mKickOutDlgMsg"
		// broadcast is sent instead. With no current activity nothing is shown.
		if (mAct != null && !(mAct instanceof Home)) {
			MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, mAct);
		} else if (mAct != null){
			mAct.sendBroadcast(new Intent("mKickOutDlgMsg"));
		}
	}
	
	public void showNotification(String messageType,String title, String message,int sound,int number,String openCallback){
		Trace.i(Chat.TAG, "openCallback: "+openCallback);
		// An empty callback falls back to "chat_list", the target passed to
		// HttpCallbackHandler.getNotifyIntent.
		if (TextUtils.isEmpty(openCallback)) {
			openCallback ="chat_list";
		}

		Intent intent = HttpCallbackHandler.getNotifyIntent(mApp, openCallback);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the posted notification opens the latest target.
		PendingIntent pendingIntent = PendingIntent.getActivity(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent == null){pendingIntent = PendingIntent.getActivity(mApp, 0, null, 0);}

		mApp.mNotifMan.notify(1499, bornNotification(title, message, pendingIntent));
	}
	
	public void showNotification1(String messageType,String title, String message,int sound,int number,String openCallback){
		Trace.i(Chat.TAG, "openCallback: "+openCallback);
		// Only callbacks starting with "web?url=" take the path below; for example "web?url=abc"
		// opens Login with mType 2 and url "abc". All others go through showNotification.
		if (TextUtils.isEmpty(openCallback) || !openCallback.startsWith("web?url=")) {
			showNotification(messageType, title, message, sound, number, openCallback);
			return;
		}

		Intent intent = new Intent();
		intent.setClass(mApp, Login.class);
		intent.putExtra("mType",2);
		intent.putExtra("url", openCallback.substring("web?url=".length()));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getActivity(mApp, 0, null, 0);
		}

		mApp.mNotifMan.notify(1499, bornNotification(title, message, pendingIntent));
	}

	/**
	 * 将titile等内容，跟intent进行绑定，形成notification对象
	 * @param title
	 * @param message
	 * @param pendingIntent
	 * @return
		 */
	public Notification bornNotification(String title,String message,PendingIntent pendingIntent){
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(mApp);
		
		// IntPools.mChannelType 1 selects the alternate logo pair, and any other value uses the
		// default logos.
		if (IntPools.mChannelType == 1){
			mBuilder.setSmallIcon(R.drawable.logo48_qq);
			mBuilder.setLargeIcon(((BitmapDrawable)mApp.getResources().getDrawable(R.drawable.logo_qq)).getBitmap());
		}else{
			mBuilder.setSmallIcon(R.drawable.logo48);
			mBuilder.setLargeIcon(((BitmapDrawable)mApp.getResources().getDrawable(R.drawable.logo)).getBitmap());
		}
		
		mBuilder.setTicker(title);
		//设置通知点击后消失
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		// message becomes the heading and title becomes the body and the ticker.
		mBuilder.setContentTitle(message);
		mBuilder.setContentText(title);
		mBuilder.setContentIntent(pendingIntent);
		
		Notification n = mBuilder.build();
		Trace.i(TAG, "isSoundOn(): " + isSoundOn());
		// Sound and vibration defaults are added only when isSoundOn returns true.
		if (isSoundOn()) {
			n.defaults |= Notification.DEFAULT_SOUND| Notification.DEFAULT_VIBRATE;
		}
		
		return n;
	}
	
	public boolean isSoundOn() {
		// The in-memory ParamInit.mParamInfo is checked first and ParamInit.getInfo(mApp) is the
		// fallback. The result is false when neither has a push_sound_time that
		// TimeHelper.isValidatePushTime accepts.
		if (ParamInit.mParamInfo != null) {
			String mPushSoundTime = ParamInit.mParamInfo.push_sound_time;
			if (TimeHelper.isValidatePushTime(mPushSoundTime)) {
				return true;
			}
		}

		ParamMyInfo mInfo = ParamInit.getInfo(mApp);
		if (mInfo != null) {
			String mPushSoundTime = mInfo.push_sound_time;
			if (TimeHelper.isValidatePushTime(mPushSoundTime)) {
				return true;
			}
		}

		return false;
	}
}
