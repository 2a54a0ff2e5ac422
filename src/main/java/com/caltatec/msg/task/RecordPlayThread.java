/*
 * Decodes one stored voice file into a second file under the cache voices folder and plays the
 * result as 8 kHz mono 16-bit PCM through a streaming AudioTrack. All of this happens in run() on
 * this thread; the constructor only stores the two names and creates the decoder.
 */
package com.caltatec.msg.task;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.caltatec.Common;
import com.caltatec.msg.decode.Decoder;
import com.caltatec.msg.io.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RecordPlayThread extends Thread {
	public String mChatPlayName;				//播放的语音文件名
	public String mEncodedName;					//解码输出并播放的文件名
	public  boolean isPlay=false;
	public String mPlayingName;					//正在播放的语音文件
	private Decoder mChatDecoder;
	static final int frequency = 8000;
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int playBufSize;
	public  AudioTrack audioTrack;

	public RecordPlayThread(String fileName,String encodeFileName){
		this.mChatPlayName = fileName;
		this.mEncodedName = encodeFileName;
		mChatDecoder = new Decoder();
	}
	
	@Override
	public void run() {
		// At 8000 samples per second and two bytes per mono sample, playback consumes 16000 bytes
		// per second; the buffer is the platform minimum for that format.
		playBufSize= AudioTrack.getMinBufferSize(frequency,channelConfiguration, audioEncoding);  
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,frequency, channelConfiguration,
		audioEncoding, playBufSize,AudioTrack.MODE_STREAM);
		String mChatDesPath = Common.mCachePath+"/voices/";
		File file = new File(mChatDesPath,mEncodedName+Common.mChatVoiceSuffix);
		// Creates the output file before decoding; a creation failure is only logged.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mChatDecoder.runDecode(mChatDesPath+mChatPlayName+Common.mChatVoiceSuffix, mChatDesPath+mEncodedName+Common.mChatVoiceSuffix);
		try {
			FileInputStream fis = new FileInputStream(new File(mChatDesPath,mEncodedName+Common.mChatVoiceSuffix));
			// The decoded file is read fully into memory and written in a single call.
			byte[] buffer = StreamTool.readInputStream(fis);
			audioTrack.play();
			audioTrack.write(buffer, 0, buffer.length);
		    audioTrack.flush();
		    // Cleared only after a successful write; an exception leaves mPlayingName unchanged.
		    mPlayingName = "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
