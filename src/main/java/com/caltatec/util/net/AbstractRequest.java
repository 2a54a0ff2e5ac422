/*
 * Base request that holds the URL which subclasses set and getRequestUrl returns.
 */
package com.caltatec.util.net;

public abstract class AbstractRequest implements Request {

	protected String mUrl;

	@Override
	public String getRequestUrl() {
		return mUrl;
	}

}
