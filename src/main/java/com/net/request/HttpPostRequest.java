/*
 * Request type for POST that keeps every default from AbstractHttpRequest.
 */
package com.net.request;

public class HttpPostRequest extends AbstractHttpRequest {

	public HttpPostRequest(Request request) {
		super(request);
	}

}
