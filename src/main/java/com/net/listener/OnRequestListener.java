/*
 * No-op implementation of every request lifecycle callback, so a caller can subclass it and
 * override only the callbacks it needs.
 */
package com.net.listener;

import com.net.request.Request;

public class OnRequestListener<T> implements RequsetListener<T> {

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(long uploadedSize, long totalSize) {

	}

	@Override
	public void onBeforeBackground(Request request) {

	}

	@Override
	public void onAfterBackground(T data) {

	}

	@Override
	public void onPostExecuteEnd(T data) {

	}

	@Override
	public void onCancle() {

	}

}
