package com.caltatec.util;

import android.net.Uri;

import java.net.URLConnection;

/**
 * One file part of a multipart upload (HttpUtil.upload): where the data is, the file name sent
 * to the server, and the form field it is sent under.
 */
public class FormFile {

	private final Uri mUri;
	private final String mFileName;
	private final String mFieldName;

	public FormFile(Uri uri, String fileName, String fieldName) {
		mUri = uri;
		mFileName = fileName;
		mFieldName = fieldName;
	}

	public Uri getUri() {
		return mUri;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getFieldName() {
		return mFieldName;
	}

	/** Guessed from the file name, e.g. video/mp4; application/octet-stream when unknown. */
	public String getContentType() {
		String type = URLConnection.guessContentTypeFromName(mFileName);
		return type != null ? type : "application/octet-stream";
	}
}
