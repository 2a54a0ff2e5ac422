/*
 * Issues the chat screen's server requests and local database reads. Most server calls build a
 * Request, or a Volley GsonRequest for deleting a list row, set URL and parameters, and report the
 * parsed result or null to the one RequestCallback set through setCallBackListener, tagged with a
 * code: 1 chat detail, 2 delete message, 3 status update or list-row delete, 4 button status
 * update, 5 clear unread. If no listener is set, these results are dropped. Database reads run in
 * an AsyncTask against a per-conversation table named from Chat.mDetail and hand the list to a
 * ChatLocalBack.
 */
package com.caltatec.chat.factory;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.conts.StringPools;
import com.db.DbChatList;
import com.db.XmlDB;
import com.entity.BaseEntity;
import com.entity.ChatBack;
import com.entity.ChatEntity;
import com.entity.ChatEventInfoBack;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestDialogListener;
import com.net.request.Request;
import com.dalvelix.ChatLocalBack;
import com.dalvelix.RequestCallback;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.obrora.ProDialog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatNetHelper {

	protected XmlDB mXmlDB;
	private Context mCon;
	RequestCallback callBackListener;

	public ChatNetHelper(Context context) {
		this.mCon = context;
		init();
	}

	public void init() {
		mXmlDB = XmlDB.getInstance(mCon);
	}

	public void setCallBackListener(RequestCallback callback) {
		this.callBackListener = callback;
	}

	/** 解锁用网络处理 */
	public void unLockReq(String mUrl) {
		com.net.request.Request req = new com.net.request.Request(mUrl);
		req.setHttpType("GET");
		req.setCallback(new JsonCallback<JSONObject>() {
			@Override
			public void callback(JSONObject mEntity) {
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
			}
		});
		req.execute(mCon);
	}

	/** 用会话用户信息填充发送人头像及昵称 */
	public static void reviseChatList(ChatBack mChat) {
		if (mChat.chat_userinfo != null) {
			for (int i = 0; i < mChat.list.size(); i++) {
				if (TextUtils.equals(mChat.chat_userinfo.uid, mChat.list.get(i).send_uid)) {
					mChat.list.get(i).face_url = mChat.chat_userinfo.face_url;
					mChat.list.get(i).nickname = mChat.chat_userinfo.nickname;
				}
			}
		}
	}

	/**
	 * Sends the message's conversation keys and mtime as a GET with null as callback, so nothing
	 * is reported back.
	 */
	public void setServerRead(ChatEntity e) {
		Request request = new Request();
		request.addUrlParam("chat_uid", e.chat_uid);
		request.addUrlParam("event_id", e.event_id);
		request.addUrlParam("publish_uid", e.publish_uid);
		request.addUrlParam("event_type", e.event_type);
		request.addUrlParam("mtime", e.mtime);
		request.setUrl("http://mapi.app.example/msg/read");
		request.setHttpType("GET");
		request.setCallback(null);
		request.execute(mCon);
	}

	/** 状态更新请求 */
	public void update4Status(String mUrl, String data) {
		Request request = new Request();
		request.setUrl(mUrl);
		request.addPostParam(data);

		request.setCallback(new JsonCallback<ChatEventInfoBack>() {
			@Override
			public void callback(ChatEventInfoBack mEntity) {
				if (callBackListener != null) {
					callBackListener.requestCompleted(4, mEntity);
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				if (callBackListener != null) {
					callBackListener.requestCompleted(4, null);
				}
			}
		}.setBackType(ChatEventInfoBack.class));
		request.execute(mCon);
	}

	/** 状态更新请求 */
	public void update3Status(String mUrl, String data) {
		Request request = new Request();
		request.setUrl(mUrl);
		if (!TextUtils.isEmpty(data)) {
			request.addPostParam(data);
		}
		request.setCallback(new JsonCallback<ChatEventInfoBack>() {

			@Override
			public void callback(ChatEventInfoBack mEntity) {
				Trace.i(Chat.TAG, "mEntity:" + mEntity);
				if (callBackListener != null) {
					callBackListener.requestCompleted(3, mEntity);
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
				if (callBackListener != null) {
					callBackListener.requestCompleted(3, null);
				}
			}
		}.setBackType(ChatEventInfoBack.class));
		request.execute(mCon);
	}
	/** 忽略所有消息 */
	public void ignoreAllMsg() {
		Request request = new Request();
		request.setUrl("http://mapi.app.example/msg/clear_unread");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void callback(BaseEntity mEntity) {
				if (callBackListener != null) {
					callBackListener.requestCompleted(5, mEntity);
				}
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				if (callBackListener != null) {
					callBackListener.requestCompleted(5, null);
				}
			}
		}.setBackType(BaseEntity.class));
		request.execute(mCon);
	}
	/** 删除清单某一项 */
	public void deleltOneChatList(ChatListEntity mItem) {
		BaseRequest<BaseEntity> mGson;
		mGson = new GsonRequest<BaseEntity>("http://mapi.app.example/msg/del_index") {

			@Override
			public void callback(BaseEntity mEntity) {
				if (callBackListener != null) {
					callBackListener.requestCompleted(3, mEntity);
				}
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				if (callBackListener != null) {
					callBackListener.requestCompleted(3, null);
				}
			}

		}.setClazz(BaseEntity.class);
		mGson.setMethod(0);
		mGson.addUrlParam("chat_uid", mItem.chat_uid);
		mGson.addUrlParam("event_id", mItem.event_id);
		mGson.addUrlParam("publish_uid", mItem.publish_uid);
		mGson.addUrlParam("event_type", mItem.event_type);
		mGson.execute(mCon);

	}
	/** 删除一条聊天记录 */
	public void delOneChat(ChatEntity mChatEntity) {
		Request request = new Request();
		request.addUrlParam("chat_uid", mChatEntity.chat_uid);
		request.addUrlParam("event_id", mChatEntity.event_id);
		request.addUrlParam("publish_uid", mChatEntity.publish_uid);
		request.addUrlParam("mtime", mChatEntity.mtime);
		request.setHttpType("GET");
		request.setUrl("http://mapi.app.example/msg/del");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void callback(BaseEntity mJson) {
				if (callBackListener != null) {
					callBackListener.requestCompleted(2, mJson);
				}
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(BaseEntity.class));
		request.execute(mCon);
	}
	/*** 启动聊天先从数据库获取数据 */
	public void getChatFromDb(final Chat mChat,final ChatLocalBack mBack,final boolean isNetGoOn,final boolean isFirst) {
		new AsyncTask<Object, Object, List<ChatEntity>>() {
			protected void onPreExecute() {
				if (isFirst) {
					mChat.mProDialog.show();
				}
			};
			@Override
			protected List<ChatEntity> doInBackground(Object... params) {
				List<ChatEntity> list = null;
				String name = DbChatList
						.bornTableName(mChat.mDetail);
				// A new conversation has no table yet: it is created and list stays null, so the
				// callback gets null rather than an empty list. An existing table is read with a
				// page size argument of 20.
				if (!StringPools.mDBManager.tableIsExist(name)) {
					StringPools.mDBManager.creatTable(name);// 创建表
				} else {
					list = StringPools.mDBManager.getPageChats(name,
							20);
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<ChatEntity> result) {
				// The null and isShowing checks cover calls with isFirst false, where the dialog
				// was never shown here.
				if (null != mChat.mProDialog && mChat.mProDialog.isShowing()) {
					mChat.mProDialog.dismiss();
				}
				mBack.requestBack(result,isNetGoOn);
			}

		}.execute();

	}
	
	/***启动聊天从网络请求数据*/
	public void getChatFromNet(Chat mChat, ProDialog mProDialog,HashMap<String, Object> params) {
		Request request = new Request();
		request.setRequsetListener(new OnRequestDialogListener<ChatBack>() {

			@Override
			public void onAfterBackground(ChatBack mBack) {
				
			}
		}.setDialog(mProDialog));
		request.setUrl("http://mapi.app.example/msg/detail");
		Trace.i(Chat.TAG, "Chat detail Url: http://mapi.app.example/msg/detail");
		request.setHttpType("GET");
		request.setUrlParam(params);
		Trace.i(Chat.TAG, "Chat detail Url param: " + request.getUrlParam());
		request.setCallback(new JsonCallback<ChatBack>() {
			@Override
			public void callback(ChatBack callback) {
				if (callBackListener != null) {
					callBackListener.requestCompleted(1, callback);
				}
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				if (callBackListener != null) {
					callBackListener.requestCompleted(1, null);
				}
			}
		}.setGson(MyApp.getSelfGson()).setBackType(ChatBack.class));
		request.execute(mCon);
	}
	/** 加载更多聊天记录 */
	public void getMoreChats(final Chat mChat, final ChatLocalBack mCallBack,
			final boolean isLoad) {
		new AsyncTask<String, Long, List<ChatEntity>>() {
			@Override
			protected List<ChatEntity> doInBackground(String... params) {
					// markTopTime runs first, on the background thread, before the table is
					// queried.
					mChat.markTopTime();// 表记最顶部时间
					List<ChatEntity> temp;
					// An empty mOldMTime is passed as an empty string; both branches ask the
					// conversation table for 20 rows, and isLoad goes straight to the callback.
					if (!TextUtils.isEmpty(mChat.mOldMTime)) {
						temp = StringPools.mDBManager.getMoreChats(
								DbChatList.bornTableName(mChat.mDetail),
								mChat.mOldMTime, 20);
					} else {
						temp = StringPools.mDBManager.getMoreChats(
								DbChatList.bornTableName(mChat.mDetail), "",
								20);
					}
				return temp;
			}

			@Override
			protected void onPostExecute(List<ChatEntity> result) {
				mCallBack.requestBack(result, isLoad);
			}
		}.execute();
	}
	
	/**获取某几条聊天记录**/
	public void getSomeChats(final Chat mChat, final String mtime,
			final ChatLocalBack mCallBack) {
		// Reads the rows selected by mtime from the conversation table off the main thread and
		// always reports them with the flag true.
		new AsyncTask<String, Long, List<ChatEntity>>() {
			@Override
			protected List<ChatEntity> doInBackground(String... params) {
				List<ChatEntity> temp = StringPools.mDBManager.getSomeChats(
						DbChatList.bornTableName(mChat.mDetail), mtime);
				return temp;
			}
			@Override
			protected void onPostExecute(List<ChatEntity> result) {
				mCallBack.requestBack(result, true);
			}
		}.execute();
	}
	
}
