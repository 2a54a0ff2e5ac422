/*
 * Initialises one Speex instance at construction; runDecode decodes an input file into an output
 * file, prints the result code and only logs any exception.
 */
package com.caltatec.msg.decode;

import android.util.Log;

import com.caltatec.msg.encode.Speex;

public class Decoder {
	private Speex speex = new Speex();

	public Decoder() {
		speex.init();
		Log.d("decoder", "DecoderSpeex is celled..");
	}
	
	public void runDecode(String mChatFileName,String mChatOutFileName){
		try {
			System.out.println("decoder  run ="+mChatFileName);
			int res = speex.fileDecode(
							mChatFileName,
							mChatOutFileName);
			System.out.println("---decoder res=" + res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
