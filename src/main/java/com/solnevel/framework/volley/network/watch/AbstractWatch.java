/*
 * Empty IWatch base whose hooks do nothing, leaving only onPostExecuteError for subclasses to
 * implement, since it is not defined here.
 */
package com.solnevel.framework.volley.network.watch;

import com.android.volley.Response;
import com.solnevel.framework.volley.request.BaseRequest;

public abstract class AbstractWatch <T> implements IWatch<T>  {

    public void onPreExecute() {

    }

    public void onPostExecuteEnd(T json) {

    }

    public void onCancle() {

    }

	@Override
	public void onAfterBackground(Response<T> response) {
		
	}

	@Override
	public void onBeforeBackground(BaseRequest<T> request) {
		
	}

}
