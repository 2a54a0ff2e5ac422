/*
 * Wraps one Speex instance created and initialised in the constructor; runEncode hands input and
 * output file paths to its fileEncode and turns any exception into -1.
 */
package com.caltatec.msg.encode;

import android.util.Log;

public class Encoder {
    private Speex speex;
	public Encoder(){
		speex = new Speex();
		speex.init();
        Log.d("encode", "EncoderSpeex is celled..");
		
	}
	
	public int runEncode(String mChatFileName,String mChatOutFileName){
			try {
                Log.d("jni", "runEncode mChatOutFileName"+mChatOutFileName);
				return speex.fileEncode(mChatFileName,mChatOutFileName);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
	}
}
