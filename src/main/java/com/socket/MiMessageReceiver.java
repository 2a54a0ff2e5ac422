/*
 * Receives MiPush messages and command results. A notification-type message opens the page named
 * by its callback_open field. A pass-through chat message is parsed, counted as unread, and shown
 * through showNotification and bornNotification, which add sound only inside the push sound time.
 * A successful register stores the registration id, and uploadRegId sends it to the server and
 * marks isUpload in XmlDB.
 */
package com.socket;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.conts.IntPools;
import com.db.XmlDB;
import com.entity.ChatEntity;
import com.entity.ParamMyInfo;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.TimeHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiMessageReceiver extends PushMessageReceiver {
	private static String REG_ID_KEY = "reg_id";

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		// A getPassThrough value of 0 marks a notification message; any other value is handled as
		// a pass-through chat payload.
		if (message.getPassThrough() == 0) {// 通知类型消息
			if (!TextUtils.isEmpty(message.getContent()) && message.isNotified()) {
				try {
					JSONObject obj = new JSONObject(message.getContent());
					// If the JSON has no callback_open, getString throws and nothing is opened.
					// NEW_TASK is added because a receiver context is not an Activity.
					String callback_open = obj.getString("callback_open");

					Intent intent = HttpCallbackHandler.getNotifyIntent(context, callback_open);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			parseChat(message.getContent(), context);
		}
	}

	/**
	 * 解析透传的聊天消息并显示通知
	 * 
	 * @param content
	 */
	public void parseChat(String content, Context context) {
		ChatEntity mChatEntity = null;
		try {
			// Any parse failure leaves the entity null, so a bad payload shows no notification and
			// leaves MyApp.msg_unread unchanged.
			mChatEntity = MyApp.getSelfGson().fromJson(content, ChatEntity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mChatEntity != null) {
			mChatEntity.is_read = 0;
			MyApp.msg_unread += 1;

			int isHide = XmlDB.getInstance(context).getKeyIntValue("pushDetailHidden", 0);
			// When pushDetailHidden is 1, fixed generic text replaces push_content, so the chat
			// text is not shown.
			if (isHide == 1) {// 推送详情隐藏
				showNotification("new_messages", "您有新消息", "新消息", 1, MyApp.msg_unread, mChatEntity.callback_open, context);
			} else {
				showNotification("new_messages", mChatEntity.push_content, "新消息", 1, MyApp.msg_unread, mChatEntity.callback_open, context);
			}
		}
	}

	public void showNotification(String messageType, String title, String message, int soundon, int msg_unread, String callbackstr, Context context) {
		Trace.i(Chat.TAG, "openCallback: " + callbackstr);
		// An empty callback falls back to chat_list, which getNotifyIntent routes to Home.
		Intent intent = HttpCallbackHandler.getNotifyIntent(context, TextUtils.isEmpty(callbackstr) ? "chat_list" : callbackstr);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest callback.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
		}
		// 通知推送
		NotificationManager notifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1499 makes each new notification replace the previous one rather than
		// stack.
		notifiManager.notify(1499, bornNotification(title, message, pendingIntent, context));
	}

	/**
	 * 创造notification
	 * 
	 * @param title
	 * @param message
	 * @param pIntent
	 */
	@SuppressWarnings("deprecation")
	public Notification bornNotification(String title, String message, PendingIntent pIntent, Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		// Channel type 1 selects the alternate logo set; every other value uses the default logos.
		if (IntPools.mChannelType == 1) {
			mBuilder.setSmallIcon(R.drawable.logo48_qq);
			mBuilder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo_qq)).getBitmap());
		} else {
			mBuilder.setSmallIcon(R.drawable.logo48);
			mBuilder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.logo)).getBitmap());
		}
		mBuilder.setTicker(title);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		// The message argument becomes the title, and the title argument becomes both the body
		// text and the ticker. With parseChat's arguments, the fixed label is the title and the
		// chat text is the body.
		mBuilder.setContentTitle(message);
		mBuilder.setContentText(title);
		mBuilder.setContentIntent(pIntent);
		Notification n = mBuilder.build();

		// Sound and vibration are added to the defaults only inside the allowed push sound time;
		// otherwise the notification arrives silently.
		if (isSoundOn(context)) {
			n.defaults |= Notification.DEFAULT_SOUND;
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}
		return n;
	}

	public boolean isSoundOn(Context context) {
		// The cached ParamInit.mParamInfo is tried first. If it is null or outside the window, the
		// info from ParamInit.getInfo is checked, and passing either check returns true.
		if (ParamInit.mParamInfo != null && TimeHelper.isValidatePushTime(ParamInit.mParamInfo.push_sound_time))
			return true;
		ParamMyInfo mInfo = ParamInit.getInfo(context);
		if (mInfo != null && TimeHelper.isValidatePushTime(mInfo.push_sound_time))
			return true;
		else
			return false;
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		String log = "";
		if ("register".equals(command)) {
			// Success needs result code 0 and at least one argument. The first argument is the
			// registration id, committed synchronously before uploadRegId reads it back from the
			// same preferences.
			if (message.getResultCode() == 0L && message.getCommandArguments() != null && message.getCommandArguments().size() != 0) {
				String key = message.getCommandArguments().get(0);
				context.getSharedPreferences("mPermanent", 0).edit().putString(REG_ID_KEY, key).commit();
				uploadRegId(MyApp.gApp);
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0L) {

			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0L) {

			}
		} else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
			if (message.getResultCode() == 0L) {

			}
		} else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
			if (message.getResultCode() == 0L) {

			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0L) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = cmdArg1.equals(cmdArg2) ? 0 : 1;// 如果一样，说明没有设置
															// 否则是设置
			}
		} else {
			log = message.getReason();
		}
		Message msg = Message.obtain();
		msg.obj = log;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// hh is the 12-hour hour with no AM/PM marker, so 14:05:09 and 02:05:09 both format as
		// 02:05:09.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}

	public static void uploadRegId(final Context context) {
		if (context != null) {
			SharedPreferences share = context.getSharedPreferences("mPermanent", 0);
			String regid = share.getString(REG_ID_KEY, "");
			// Nothing is sent for a null context or an empty stored id. A successful reply sets
			// isUpload to true, which stops NetworkReceiver from uploading again.
			if (!TextUtils.isEmpty(regid)) {
				BaseRequest<JSONObject> request = new GsonRequest<JSONObject>("http://mapi.example/android/set_mi_push/") {
					@Override
					public void callback(JSONObject entity) {
						XmlDB.getInstance(getContext()).saveKey("isUpload", true);
					}

				}.setMethod(0).addUrlParam("regid", regid).setLogAble(true);
				request.execute(context);
			}
		}
	}
}
