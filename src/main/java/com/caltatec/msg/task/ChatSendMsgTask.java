/*
 * Sends a text message to the current friend in the background, then updates the given ChatMessage
 * from the reply on the UI thread. A non-zero flag on the message marks a resend, which is toasted
 * at start and confirmed on success. When the reply has status 0, the flag is cleared and the
 * server's msg_id and time are copied in. Otherwise, or when no reply arrives, the flag becomes 1;
 * mMsgHandler gets what=5 in every case.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.view.MsgChatView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSendMsgTask extends AsyncTask<Void, Void,Void> {
	private JJDDClient mClient;
	private MsgChatView.MsgHandler mMsgHandler;
	private ChatMessage mChatMessage;
	private String content;
	JSONObject res;
	
	public ChatSendMsgTask(JJDDClient mClient,MsgChatView.MsgHandler mMsgHandler,ChatMessage mChatMessage,String content) {
		super();
		this.mClient=mClient;
		this.mMsgHandler=mMsgHandler;
		this.mChatMessage= mChatMessage;
		this.content=content;
	}
   @Override
   protected void onPreExecute() {
	super.onPreExecute();
	if(mChatMessage.getFlag()!=0){
	 DialogManager.getInstance(mClient).showShortToast("重新发送");
	}
   }
	@Override
	protected Void doInBackground(Void... params) {
		try {
			 // Any exception leaves res null, which onPostExecute treats as a failed send.
			 res = mClient.mMsgView.mChatBizManger.sendMsg(mClient.mMsgView.mMsgObj.getFriendUid(), content, mClient.mMsgView.mMsgObj.getmNeedPayCardNums());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if(res!=null){
			try {
				
				if(res.getInt("status")!=0){
					 DialogManager.getInstance(mClient).showShortToast("发送失败");
					mChatMessage.setFlag(1);
				}else{
					if(mChatMessage.getFlag()!=0){
						 DialogManager.getInstance(mClient).showShortToast("发送成功");
					}
				   mChatMessage.setFlag(0);
				   mChatMessage.setMsgId(res.getString("msg_id"));
				   mChatMessage .setMsgTime(res.getString("time"));
				   Common.logD("chat", "send msg time ="+mChatMessage .getMsgTime());
				}
				mMsgHandler.sendEmptyMessage(5);
				Common.logD("ui_talk", "send msg status="+res);
				// When callback is true, the reply's callback_function is called in the JS view
				// with callback_args; a missing callback key throws and is only printed.
				boolean isCallback=res.getBoolean("callback");
				if(isCallback){
					mClient.mViewManager.mViewJsInterface.callJs("bodyView",res.getString("callback_function"), res.getString("callback_args"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	   // Runs even after a non-zero status, and passes the message with its content to chatHandler
	   // as what=0.
	   try {
				mChatMessage.setContent(content);
				Message message = mClient.mMsgView.mChatBizManger. chatHandler.obtainMessage();
			             message.what = 0;
			             message.obj =mChatMessage;
			             message.sendToTarget();
		  }catch (Exception e) {
		      	e.printStackTrace();
	  }
	   super.onPostExecute(v);
	}else{
		DialogManager.getInstance(mClient).showShortToast("发送失败");
    	mChatMessage.setFlag(1);
    	mMsgHandler.sendEmptyMessage(5);
		
	  }
	}
	
	
}
