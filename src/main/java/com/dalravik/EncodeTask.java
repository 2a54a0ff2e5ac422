/*
 * Converts a recorded PCM file to MP3 on a background thread and passes the result to the
 * recording window that started the task. Each constructor accepts one of two window types, and
 * doInBackground casts back to that type to call its bornMp3Url. encode2Mp3 can also be called
 * directly, in which case it encodes synchronously on the caller's thread.
 */
package com.dalravik;

import android.content.Context;
import android.os.AsyncTask;

import com.caltatec.chat.Chat;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.UtilFolder;
import com.obrora.audio.AbstractRecordVoiceWindow;
import com.obrora.audio.RecordVoiceWindow;
import com.obrora.audio.RecordVoiceWindowSingle;

import java.io.File;
import java.io.IOException;

public class EncodeTask extends AsyncTask<String, Void, Void>{
	private AbstractRecordVoiceWindow mCon;
	
	public EncodeTask(final RecordVoiceWindow con){
		mCon = con;
	}
	
	public EncodeTask(final RecordVoiceWindowSingle con){
		mCon = con;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// The MP3 may not exist if creating it failed, so its existence is passed as the success
		// flag.
		if(mCon instanceof RecordVoiceWindow)
		{
			File mp3 = encode2Mp3(mCon.mCon, new File(params[0]));
			((RecordVoiceWindow)mCon).bornMp3Url(mp3.exists(), mp3);
		}
		else if(mCon instanceof RecordVoiceWindowSingle)
		{
			File mp3 = encode2Mp3(mCon.mCon, new File(params[0]));
			((RecordVoiceWindowSingle)mCon).bornMp3Url(mp3.exists(), mp3);
		}
		
		return null;
	}
	
	
	public static File encode2Mp3(final Context con,final File mRawFile){
		
		LogDebugger.startTime();
		
		Mp3.getInstance(con).initEncoder(1, 8000, 128, 1, 1);
		
		Trace.i(Chat.TAG, "mRawFile.getName(): " + mRawFile.getName());
		// Output goes to index folder 2, the same folder AudioTool uses, with ".pcm" swapped for
		// ".mp3", so rec01.pcm becomes rec01.mp3.
		File mEncodedFile = new File(UtilFolder.getInstance()
				.getIndexFolder(2),
				mRawFile.getName()
				.replace(
						".pcm",
						".mp3"));
		if (!mEncodedFile.exists()) {
			try {
				// A failed create is logged, and encoding is skipped so the raw recording is kept.
				mEncodedFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				LogDebugger.endTime();
				return mEncodedFile;
			}
		}
		Mp3.getInstance(con).encodeFile(mRawFile.getAbsolutePath(), mEncodedFile.getAbsolutePath());
		// The raw file is removed once encodeFile returns, and the result of the delete is only
		// logged.
		boolean isOk = mRawFile.delete();
		Trace.i(Chat.TAG, "mRawFile Record file Del ok: " + isOk);
		
		LogDebugger.endTime();
		
		return mEncodedFile;
		
	}


}
