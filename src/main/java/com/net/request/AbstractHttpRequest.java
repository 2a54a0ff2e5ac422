/*
 * Base class giving IHttpRequest default results: send returns 0 and the getters return null
 * unless a subclass overrides them.
 */
package com.net.request;

import java.io.OutputStream;

public abstract class AbstractHttpRequest implements IHttpRequest {

	public AbstractHttpRequest(Request request) {

	}

	public int send() {
		return 0;
	}


	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public Request getRequest() {
		return null;
	}

	@Override
	public OutputStream getStream() {
		return null;
	}

}
