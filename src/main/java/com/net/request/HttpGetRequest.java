/*
 * Request type for GET that keeps every default from AbstractHttpRequest.
 */
package com.net.request;

public class HttpGetRequest extends AbstractHttpRequest {

	public HttpGetRequest(Request request) {
		super(request);
	}

}
