/*
 * Binds an activity-result handler to one request code that is set at construction; subclasses
 * implement onActivityResult to handle the returned data.
 */
package com.api.intent;

import android.content.Context;
import android.content.Intent;

public abstract class ResultFilter {
	private int requestCode;
	
	private ResultFilter() {		
	}
	
	public ResultFilter(int code) {
		requestCode = code;
	}
	
	public int getRequestCode() {
		return requestCode;
	}
	
	public abstract boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data);
}
