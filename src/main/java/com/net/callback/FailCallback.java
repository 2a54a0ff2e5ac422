/*
 * Lets a request receive failures; RequestTask calls it before the callback's own handler.
 */
package com.net.callback;

public interface FailCallback {
	public void onHasAnyException(Throwable e);
}
