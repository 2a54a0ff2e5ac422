/*
 * Records a voice message in the background and tracks its length with a one-second ticker. When
 * it finishes, the task either rejects the recording as too short or adds it to the chat list and
 * sends it. startVoice and stopVoice drive the ticker, which increments mVoiceTimeLen on its own
 * thread and stops the recorder at the one-minute limit. doInBackground and onPostExecute read
 * that counter to judge the length.
 */
package com.caltatec.msg.task;

import android.os.AsyncTask;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.msg.Recorder;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.view.ImageToast;

import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordVoiceTask extends AsyncTask<String, Void, Integer>{

	public int mVoiceTimeLen;
	private ScheduledThreadPoolExecutor mChatVoiceExecutor = null; 
	public String encodeFileName;
	public Recorder mRecorder;
	private ChatVoiceTimeThread mChatVoiceTimeThread;
	String resName;
	private JJDDClient mClient;
	public RecordVoiceTask(JJDDClient client){
		this.mClient = client;
		mRecorder = new Recorder();
		mRecorder.init(mClient);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPreExecute() {
		mVoiceTimeLen=0;
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String...arg0) {
		// resName names the raw recording, and encodeFileName names the encoded output that is
		// later sent.
		encodeFileName = generateRandomFilename();
		Common.logD("test", "encodeFileName name is --->"+encodeFileName);
		resName = generateRandomFilename();
		mRecorder.mainRecord(resName, encodeFileName);
		Integer b = null;
		String mChatDesPath = Common.mCachePath+"/voices/";
		// The ticker fires at time zero, so stopping before the one-second tick leaves 1 and is
		// rejected, while stopping at 1.5 s reads 2 and is encoded. The result is the encoder's
		// value, 0 when the recording is too short, or null if the encoded file already exists.
		if(mVoiceTimeLen>1){
			Common.logD("test", "RecordVoiceTask is called--->"+System.currentTimeMillis());
			File encodeFile = new File(mChatDesPath,encodeFileName);
			if(!encodeFile.exists()){
			b = mClient.mMsgView.mRecordTask.mRecorder.mChatEncoder.runEncode(mChatDesPath+resName, mChatDesPath+encodeFileName);
			}
		}else{
			Common.logD("test", "RecordVoiceTask is called 000000--->");
			b = 0;
		}
		return b;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Common.logD("chat", "mVoiceTimeLen value is --->"+mVoiceTimeLen);
		if(mVoiceTimeLen<=1){
			encodeFileName = "";
			ImageToast.getInstance(mClient).ShowRecordTimeToShortToast();
		}else{
			saveAndSendVoice();
		}
		super.onPostExecute(result);
	}
	
	public void saveAndSendVoice(){
		Common.logD("chat", "xx="+mVoiceTimeLen);
		ChatMessage mChatMsg = new ChatMessage();
		mChatMsg.setMsgType(17);
		mChatMsg.setContent(Common.mCachePath+"/voices/"+encodeFileName);
		mChatMsg.setMsgTime(System.currentTimeMillis()/1000+"");
		mChatMsg.setOwnerId(mClient.uid+"");
		mChatMsg.setMsgStatus(1);							//正在发送
		mChatMsg.setMsgId("0");

		mChatMsg.setFlag(0);
		mChatMsg.setChatBitmap(null);
		mChatMsg.setEncodeFileName(encodeFileName);
		mChatMsg.setSoundLength(mVoiceTimeLen);
		// Appended at the end, unlike paged history, then the list is refreshed via code 7 and
		// scrolled to this item.
		mClient.mMsgView.mChatAllMsg.add(mChatMsg);
		mClient.mMsgView.mMsgHandler.sendEmptyMessage(7);
		mClient.mMsgView.mChatMsgListView.setSelection(mClient.mMsgView.mChatAllMsg.size()-1);
		ChatSendVoiceTask mChatSendVoiceTask = new ChatSendVoiceTask(mClient,mClient.mMsgView.mMsgHandler,mChatMsg);
		mChatSendVoiceTask.execute();
	}

	public void startVoice(){
		if(mChatVoiceExecutor==null){
			mChatVoiceExecutor = new ScheduledThreadPoolExecutor(1);  
			}
		if(mChatVoiceTimeThread==null){
			mChatVoiceTimeThread = new ChatVoiceTimeThread();	
		}
		// The zero initial delay makes the first tick run at once, setting the counter to 1.
		mChatVoiceExecutor.scheduleAtFixedRate(mChatVoiceTimeThread, 0, 1000, TimeUnit.MILLISECONDS); 
	}
	
	public void stopVoice(){
		if(mChatVoiceExecutor!=null){
			mChatVoiceExecutor.remove(mChatVoiceTimeThread);
			mChatVoiceExecutor.shutdownNow();
			// Both references are cleared so the next startVoice builds a fresh executor and
			// runnable.
			mChatVoiceExecutor=null;
			mChatVoiceTimeThread=null;
		}
	}

	public static String generateRandomFilename() {
		StringBuffer sb=new StringBuffer();
		   Random rand = new Random();
		   int random = rand.nextInt();
		   Calendar calCurrent = Calendar.getInstance();
		   int intDay =  calCurrent.get(Calendar.DATE);
		   int intMonth = calCurrent.get(Calendar.MONTH) + 1;
		   int intYear = calCurrent.get(Calendar.YEAR);
		   String now = String.valueOf(intYear) + "_" + String.valueOf(intMonth) + "_" + String.valueOf(intDay) + "_";
		   // Calendar months are zero-based, hence the +1. A negative random is negated, but
		   // Integer.MIN_VALUE stays negative, so the name keeps a '-'.
		   sb.append(now + String.valueOf(random>0? random:(-1)*random)  + "_"+ Common.mChatVoiceSuffix);
		  return sb.toString();

	}

	public class ChatVoiceTimeThread implements Runnable{
		@Override
		public void run() {
			try{
				mVoiceTimeLen++;
				//录音满1分钟时候停止
				if(mVoiceTimeLen>=60){
					mClient.mMsgView.mMsgHandler.sendEmptyMessage(9);
					stopVoice();
					mRecorder.isRecording = false;
					mRecorder.stop();
			         }
			}catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}

}
