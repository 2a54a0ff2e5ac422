package com.caltatec.msg.task;

import android.os.AsyncTask;

import com.caltatec.Common;
import com.caltatec.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 下载远程的音频文件
 */
public class ChatDownloadVoiceTask extends AsyncTask<Void, Void, Void>{
	public String mVoiceUrl;

	@Override
	protected Void doInBackground(Void... arg0) {
		Common.logD("chat","Downing mVoiceUrl value is ---> "+mVoiceUrl);
		String mChatDesPath=Common.mCachePath +"/voices/";
		if(mVoiceUrl.startsWith("http://")){
			HttpURLConnection res = HttpUtil.doHttpGetRequest(
					new HashMap<String, String>(), mVoiceUrl);
			if (res != null) {
				try {
					res.connect();
					InputStream in = res.getInputStream();
					String localName =mVoiceUrl.substring(mVoiceUrl.lastIndexOf("/"));
					HttpUtil.downFile(in, mChatDesPath, localName,RecordVoiceTask.generateRandomFilename());
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Runs after an IOException too; the exception is only printed.
					res.disconnect();
				}
			}
		}
		
		return null;
	}
}
