/*
 * Request listener that shows a dialog when a request starts and dismisses it when the request
 * ends or is cancelled; the other callbacks do nothing and can be overridden. After dismissal the
 * reference is cleared, so a later end or cancel call does nothing.
 */
package com.net.listener;

import android.app.Dialog;

import com.net.request.Request;

import java.lang.ref.WeakReference;

public class OnRequestDialogListener<T> implements RequsetListener<T> {

	protected WeakReference<Dialog> mDialog;

	@Override
	public void onPreExecute() {
		if (mDialog != null) {
			Dialog dialog = mDialog.get();
			if (dialog != null) {
				if (!dialog.isShowing() && dialog.getContext() != null)
					dialog.show();
			}
		}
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
		if (mDialog != null) {
			Dialog dialog = mDialog.get();
			if (dialog != null && dialog.getContext() != null) {
				dialog.dismiss();
			}
			mDialog = null;
		}
	}

	@Override
	public void onCancle() {
		if (mDialog != null) {
			Dialog dialog = mDialog.get();
			if (dialog != null && dialog.getContext() != null) {
				dialog.dismiss();
			}
			mDialog = null;
		}
	}

	/**
	 * 设置请求期间显示的对话框
	 */
	public OnRequestDialogListener<T> setDialog(Dialog dialog) {
		// Held weakly, so the listener never keeps the dialog or its context from being collected;
		// returns this so the call can be chained.
		mDialog = new WeakReference<Dialog>(dialog);
		return this;
	}

}
