/*
 * Builds a multipart/form-data request body. getBody encodes text fields as parts, and
 * writeMutiBody streams each file in mUploadFiles as a part, then writes the closing delimiter.
 * The upload reports progress through the IProgress given at construction. All delimiters use the
 * BOUNDARY that getBodyContentType advertises. setFileStreamMap must run before writeMutiBody, and
 * the IProgress must also be a Volley Request, because the upload loop casts it to check for
 * cancellation.
 */
package com.solnevel.framework.volley.util;

import com.android.volley.Request;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.IProgress;
import com.solnevel.framework.volley.IUploadMulti;
import com.solnevel.framework.volley.ProgressDelivery;
import com.solnevel.framework.volley.strateg.IProgressStrateg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class DefaultUploadMulti implements IUploadMulti {

	/**
	 * Appears in the content-type header and in every delimiter, so its text must not occur inside
	 * any part's content.
	 */
	private static final String BOUNDARY = "7d4a6d158c9";

	private Map<FileUploadEntity, InputStream> mUploadFiles;

	private IProgress mWatchProgress;

	public DefaultUploadMulti(IProgress watchProgress) {
		mWatchProgress = watchProgress;
	}

	public String getBodyContentType() {
		return "multipart/form-data;boundary=" + BOUNDARY;
	}

	public byte[] getBody(Map<String, String> params) {

		byte[] result = null;

		// Null or empty params give null rather than an empty array; the bytes use the platform
		// default charset.
		if (params != null && params.size() != 0) {
			StringBuilder builder = new StringBuilder();
			// Each field becomes "--BOUNDARY", CRLF, a Content-Disposition line with the key, a
			// blank line, the value and CRLF; no closing delimiter is added here, because
			// writeMutiBody writes the only one.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.append("--");
				builder.append(BOUNDARY);
				builder.append("\r\n");
				builder.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + "\r\n\r\n");
				builder.append(entry.getValue());
				builder.append("\r\n");
			}
			
			result = builder.toString().getBytes();
		}

		return result;
	}

	@Override
	public void writeMutiBody(DataOutputStream outStream) throws IOException {

		for (Map.Entry<FileUploadEntity, InputStream> entry : mUploadFiles.entrySet()) {
			StringBuilder split = new StringBuilder();
			split.append("--");
			split.append(BOUNDARY);
			split.append("\r\n");
			
			split.append("Content-Disposition: form-data;name=\"" + entry.getKey().name
					+ "\";filename=\"" + entry.getKey().filename + "\"\r\n");
			
			// The extension is the text after the last dot, so "photo.JPG" gives "JPG" and
			// image/jpeg; with no dot, lastIndexOf gives -1, the whole filename is compared, and
			// "README" falls through to application/octet-stream.
			String subStr = entry.getKey().filename.substring(entry.getKey().filename.lastIndexOf(".") + 1);
			if(subStr.equalsIgnoreCase("png")) {
				split.append("Content-Type: image/png\r\n\r\n");
			} else if(subStr.equalsIgnoreCase("jpeg") || subStr.equalsIgnoreCase("jpg")) {
				split.append("Content-Type: image/jpeg\r\n\r\n");
			} else if(subStr.equalsIgnoreCase("gif")) {
				split.append("Content-Type: image/gif\r\n\r\n");
			} else {
				split.append("Content-Type: application/octet-stream\r\n\r\n");
			}
			
			outStream.write(split.toString().getBytes());
			
			InputStream isFile = entry.getValue();
			
			byte[] buffer = new byte[1024];
			int len = -1;
			
			long currentLength = 0;
			// The total for progress comes from available(), read once before the first read, so
			// it reflects only what the stream reports at that moment.
			long totleLength = isFile.available();
			
			Request request = (Request) mWatchProgress;
			IProgressStrateg progressStrateg = mWatchProgress.getProgressStrateg(mWatchProgress.getWatchProgressType());
			
			long startTime = System.currentTimeMillis();
			while ((len = isFile.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			
				// Bytes are counted and posted only when the IProgress supplies a strategy, and
				// the strategy decides which chunks actually post.
				if(progressStrateg != null) {
					currentLength +=len;
					if(progressStrateg.isPost2Ui()) {
							ProgressDelivery.getInstance().postProgress(currentLength,totleLength,mWatchProgress);
					}
				}
				
				// 请求取消后不再写入任何数据
				if(request.isCanceled()){
					// Returning here leaves the current part without its trailing CRLF and the
					// body without a closing delimiter.
					return;
				}
			}
			
			Trace.i("time = " + (System.currentTimeMillis() - startTime));
			
			// The CRLF ends this file's part before the next delimiter or the closing one.
			outStream.write("\r\n".getBytes()); 
			
		}
		// The closing delimiter ends the body once, after the last file (written after each file,
		// it cut a multi-file body short at the first).
		byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
		outStream.write(end_data);

		
	}

	/**
	 * The map is kept as given; writeMutiBody reads each stream to its end but does not close it.
	 */
	public void setFileStreamMap(Map<FileUploadEntity, InputStream> fileStreamMap) {
		mUploadFiles = fileStreamMap;
	}

}
