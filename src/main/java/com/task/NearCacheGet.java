/*
 * doInBackground returns null for any input and has no other effect.
 */
package com.task;

import android.os.AsyncTask;

public class NearCacheGet extends AsyncTask<Integer, Void, Integer>{

	@Override
	protected Integer doInBackground(Integer... params) {
		return null;
	}
	
}
