/*
 * Receives a request's parsed result or error; CONTINUE/BREAK steer global handlers.
 */
package com.solnevel.framework.volley.callback;

import com.android.volley.VolleyError;

public interface ICallback<T> {

	/**继续执行下面的回调步骤*/
    int CONTINUE = 0;
    /**中断下面的回调步骤*/
    int BREAK = 1;
    void onHasAnyException(VolleyError error);
    void callback(T json);
}
