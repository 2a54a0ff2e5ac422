/*
 * Shows a dialog when a request starts and dismisses it when the request succeeds, fails or is
 * cancelled. The dialog is held weakly, so a pending request does not keep it or its window alive.
 * Call setDialog before the request runs. After any finishing hook, the reference is dropped and
 * later hooks do nothing.
 */
package com.solnevel.framework.volley.network.watch;

import android.app.Dialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnevel.framework.volley.request.BaseRequest;

import java.lang.ref.WeakReference;

public class DialogWatch<T> implements IWatch<T> {
	protected WeakReference<Dialog> mDialog;
	@Override
	public void onPreExecute() {
		if(mDialog != null) {
			Dialog dialog = mDialog.get();
			// Showing only when the dialog is not already visible lets one dialog be shared by
			// overlapping requests without calling show twice.
			if(dialog != null && !dialog.isShowing() && dialog.getContext() != null) {
				dialog.show();
			}
		}
	}

	@Override
	public void onPostExecuteEnd(T json) {
		if(mDialog != null) {
			Dialog dialog = mDialog.get();
			if(dialog != null && dialog.getContext() != null) {
				dialog.dismiss();
			}
			// Clearing the reference makes a repeated finish call a no-op, and means the watch
			// needs setDialog again before it is reused.
			mDialog = null;
		}
	}

	@Override
	public void onCancle() {
		if(mDialog != null) {
			Dialog dialog = mDialog.get();
			if(dialog != null && dialog.getContext() != null) {
				dialog.dismiss();
			}
			mDialog = null;
		}
	}

	@Override
	public void onPostExecuteError(VolleyError value) {
		if(mDialog != null) {
			Dialog dialog = mDialog.get();
			if(dialog != null && dialog.getContext() != null) {
				dialog.dismiss();
			}
			mDialog = null;
		}
	}
	
	public DialogWatch<T> setDialog(Dialog dialog){
		mDialog = new WeakReference<Dialog>(dialog);
		return this;
	}

	@Override
	public void onAfterBackground(Response<T> response) {
		
	}

	@Override
	public void onBeforeBackground(BaseRequest<T> request) {
		
	}

}
