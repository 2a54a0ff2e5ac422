/*
 * AsyncTask that shows mProDialog, when one is set, before its background step and dismisses it
 * afterwards on completion; the background step takes lists of strings and returns no result.
 */
package com.util;

import android.os.AsyncTask;

import com.obrora.ProDialog;

import java.util.ArrayList;

class CacheDeleteTask extends AsyncTask<ArrayList<String>, Void, Void> {
	
	private ProDialog mProDialog;
	
	@Override
	protected void onPreExecute() {
		
		if (mProDialog != null) {
			mProDialog.show();
		}
		
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(ArrayList<String>... params) {
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if (mProDialog != null) {
			mProDialog.dismiss();
		}
		
		super.onPostExecute(result);
	}
}
