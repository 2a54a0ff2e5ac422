/*
 * Reads an input stream to its end in 1024-byte chunks and returns all the bytes as one array,
 * closing the input stream whether or not reading succeeds.
 */
package com.caltatec.msg.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTool {
	/** 
	 *  从输入流中获取数据 
	 * @param inStream 输入流 
	 */  
	public static byte[] readInputStream(InputStream inStream) throws Exception {  
		ByteArrayOutputStream outStream = null;
		  byte[] data=null;
		  try{
			   byte[] buffer = new byte[1024];  
		       int len=0;  
		       outStream = new ByteArrayOutputStream();  
		       while( (len=inStream.read(buffer)) !=-1){  
		            outStream.write(buffer, 0, len);  
		       }  
		      data=outStream.toByteArray();
		  }catch(Exception e){
			  e.printStackTrace();
			  // The exception is printed and then rethrown, so a caller never gets a partly filled
			  // array.
			  throw e;
		  }finally{
			  if(outStream!=null){
		    	  outStream.close();  
			  }
		      if(inStream!=null){
		          inStream.close();
		      }
		      if(outStream != null){
		    	  outStream.close();
		      }
		  }
		  return data;
	 }  
}
