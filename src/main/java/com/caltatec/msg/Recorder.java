/*
 * Records 8 kHz mono 16-bit PCM from the default audio source into a file under the cache voices
 * folder, and plays stored voice audio through a streaming AudioTrack. init builds the AudioRecord
 * and the codec objects. mainRecord then loops on the calling thread while isRecording is true,
 * writing each chunk to disk and posting a copy to RecordSizeHandler, which updates mVoiceNum.
 * RecordPlayThread decodes a voice file once into a cached file and plays it whole, and stop cuts
 * playback short.
 */
package com.caltatec.msg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.msg.decode.Decoder;
import com.caltatec.msg.encode.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Recorder {

	/**
	 * Sample rate in Hz shared by recording, playback and both minimum buffer queries; at 16-bit
	 * mono this is 16000 bytes per second.
	 */
	static final int frequency = 8000;
	// Channel configuration, shared by recording and playback
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	// Audio encoding
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	// AudioTrack instance to play
	public AudioTrack audioTrack;
	/**
	 * Created by init and released and set to null at the end of every mainRecord call, so init
	 * must run again before the next recording.
	 */
	AudioRecord audioRecord;

	int recBufSize;
	static int playBufSize;

	public JJDDClient mClient;
	
	public Encoder mChatEncoder;
	private Decoder mChatDecoder;
	
	public int mVoiceNum;
	
	/**
	 * Volatile so that clearing it from another thread ends the mainRecord loop once its current
	 * read returns.
	 */
	public volatile boolean isRecording = false;
	/**
	 * Static, so it is shared by all instances; RecordPlayThread sets it to true after its write
	 * has returned.
	 */
	public static boolean isStoped = true;
	
	public String mChatFileName;
	public String mChatOutFileName;
	
	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that constructs the
	 * Recorder, so that thread must have one.
	 */
	RecordSizeHandler recordHandler=new RecordSizeHandler();


	// Audio volume handler
	public class RecordSizeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Averages the absolute values of single bytes, each one half of a 16-bit sample;
			// bytes 10 and -20 give running means of 10 and then 15, and the last mean stays in
			// mVoiceNum.
			int bufferReadResult = msg.arg1;
			byte[] buffer = (byte[]) msg.obj;
			long upSum = 0;
			int upCount = 0;
			for (int i = 0; i < bufferReadResult; i++) {
				int k = Math.abs(buffer[i]);// 取一个数字的绝对值
				if (k < 7000) {
					upSum += k;
					upCount++;
				}
				mVoiceNum = (int) (upSum / upCount);
			}
			super.handleMessage(msg);
		}

	}
	

	
	/**
	 * run uses mChatDecoder, so init must have been called before the thread starts.
	 */
	public class  RecordPlayThread extends Thread {  
		
		
		
		public boolean isPlay=false;
		public String playedName;
	    public RecordPlayThread(String nname,String pname) {  
	    	mChatPlayName=nname;
	    	mChatEncodedName=pname;
	    }  
	    public String mChatPlayName;
	    public String mChatEncodedName;
	    
	    /**  
         * 将InputStream转换成byte数组  
         *   
         * @param in  
         *            InputStream  
         * @return byte[]  
         * @throws Exception  
         */    
        public byte[] readInputStream(InputStream in) throws Exception {    

            // Exceptions from read are printed and the bytes copied so far are returned; both
            // streams are closed either way.
            byte[] buffer = new byte[1024];   
            int len = 0;   
            ByteArrayOutputStream bos = null;   
            try {   
                 bos = new ByteArrayOutputStream();   
                 while((len = in.read(buffer)) != -1) {   
                     bos.write(buffer, 0, len);   
                 }   
             }catch(Exception e) {   
                 e.printStackTrace();   
             }finally{   
                 if(bos != null) {   
                     bos.close();   
                 }   
                 if(in != null) {   
                     in.close();   
                 }   
             }   
             return bos.toByteArray();   
        } 
        
		@Override  
	    public void run() {  
			Common.logD("RecordPlayThread","start....paly..."); 
			
			// Recomputed on each play, and any earlier track is released before a new one replaces
			// it.
			playBufSize=AudioTrack.getMinBufferSize(frequency,channelConfiguration, audioEncoding);
			
			//加载播放音频工具  
			if(audioTrack!=null)
				audioTrack.release();
            audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
			
						channelConfiguration, audioEncoding, playBufSize,AudioTrack.MODE_STREAM);
			
			
			String mChatDesPath=Common.mCachePath+"/voices/";
			
			
			if(!mChatEncodedName.contains(".spx"))
				mChatEncodedName+=Common.mChatVoiceSuffix;
		    if(mChatPlayName.contains(".spx"))
				mChatPlayName=mChatPlayName.replace(".spx", "");
		    byte[] byteArray;
		    // Playing abc.spx decodes voices/abc plus mChatVoiceSuffix into voices/abcdecoder.spx
		    // once, and later plays reuse that file.
		    String tempmChatEncodedName=mChatPlayName+"decoder.spx";
		    
		    File file=new File(mChatDesPath,tempmChatEncodedName);
            if(!file.exists()){
           	 try {
   				file.createNewFile();
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
            }
            // A zero-length file was either just created or left empty by an earlier decode, so
            // decoding runs again.
            if(file.length()<=0){     	 
            	mChatDecoder.runDecode(mChatDesPath+mChatPlayName+Common.mChatVoiceSuffix, mChatDesPath+tempmChatEncodedName);
            }
		    
		    
		     FileInputStream fis = null;    
			    try {    
		    	Common.logD("RecordPlayThread","....paly..."); 
		            fis= new FileInputStream(file);    
		            byteArray= readInputStream(fis);    
		            							
		              audioTrack.play();
						// The whole file goes in one write, which in MODE_STREAM blocks until
						// every byte is queued, so flush and stop below run only after that.
						audioTrack.write(byteArray, 0, byteArray.length);
		           
		    		audioTrack.flush();
		            playedName="";
		            isStoped=true;
		    		audioTrack.stop();	
		    		try{
		    			Thread.sleep(50);
		    		}catch(Exception e){
		    			e.printStackTrace();
		    		}
		    		
		    		Common.logD("RecordPlayThread","....stop..."); 
		        } catch (FileNotFoundException e) {    
		            e.printStackTrace();    
		        } catch (Exception e) {    
		            e.printStackTrace();    
		        } finally {    
		            try {    
		                fis.close();    
		            } catch (Exception e) {    
		                e.printStackTrace();    
		            }    
		        }    
		        

	    }  
	}  
		
		
		
		/**
		 * Replaces any earlier AudioRecord, Encoder and Decoder with new ones.
		 */
		public void init(JJDDClient client){
			recBufSize = AudioRecord.getMinBufferSize(frequency,
					channelConfiguration, audioEncoding);
			// 加载录音工具
			audioRecord  = new AudioRecord(AudioSource.DEFAULT, frequency,
					channelConfiguration, audioEncoding, recBufSize);	
			mChatEncoder =new Encoder();
			mChatDecoder=new Decoder();
			this.mClient=client;

		}
		
		/**
		 * Blocks until isRecording is false and writes raw PCM to voices/mDesName; mEncodeName is
		 * only logged. It returns -1 on every path.
		 */
		public int mainRecord(String mDesName,String mEncodeName) {
			FileOutputStream fos = null;
			try {
				byte[] buffer;
				buffer = new byte[recBufSize];				
				audioRecord.startRecording();// 开始录制
			
				String mChatDesPath=Common.mCachePath+"/voices/";
				Common.logD("chat", "Save audio file path is --->"+mEncodeName);
				
	            
				File file=new File(mChatDesPath,mDesName);
                if(!file.exists()){
               	 file.createNewFile();
                }
                
				// Opening the stream truncates an existing file, so a reused name starts empty.
				fos = new FileOutputStream(file);// 建立一个可存取字节的文件

				while (isRecording) {
					Common.logD("test", "isRecording--->"+isRecording);
		
					int bufferReadResult = audioRecord.read(buffer, 0, recBufSize);
					
					// The copy gives the handler its own array, since buffer is overwritten by the
					// next read; a negative error code from read makes this allocation throw, and
					// the method returns -1.
					byte[] tmpBuf = new byte[bufferReadResult];
					System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					Message msg=recordHandler.obtainMessage();
					msg.arg1=bufferReadResult;
					msg.obj=tmpBuf;
					msg.sendToTarget();
					fos.write(tmpBuf);	
				}

				Common.logD("test", "Record is finished--->");
				
				
				
			} catch (Throwable t) {
				Common.logD("chat", "Save audio and the error is --->"+t.getMessage());
				t.printStackTrace();
				return -1;
			} finally{
				
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Runs in finally so the recorder is stopped and released after errors too.
				if (audioRecord!=null) {
					
					try{
					    audioRecord.stop();
					    audioRecord.release();
					    audioRecord = null;
					}catch(IllegalStateException e){
						Common.logE("chat", "Save audio and the error is --->" + e.getMessage());
					}				    
				}
				
			}
			return -1;
		}
		
		
		/**
		 * Does nothing before the first play; flush drops queued audio that has not yet played.
		 */
		public void stop(){
			if(audioTrack!=null){
				audioTrack.flush();
				audioTrack.stop();
			}
		}

}
