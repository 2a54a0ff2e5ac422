/*
 * On a background thread, reads the cached list for the type passed to execute into the Visit's
 * mEntity, then calls loadFromLocal with that same type on the main thread.
 */
package com.caltatec.visit.factory;

import android.os.AsyncTask;

import com.caltatec.visit.Visit;

public class VisitCacheGet extends AsyncTask<Integer, Void, Integer> {

	private Visit mVisit;

	public VisitCacheGet(Visit mVisit) {
		this.mVisit = mVisit;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		mVisit.mEntity = UtilVisit.isCacheUsers(params[0]);
		return params[0];
	}

	@Override
	protected void onPostExecute(Integer result) {
		mVisit.loadFromLocal(result);
		super.onPostExecute(result);
	}

}
