/*
 * Checked exception that HttpUrlHelper throws, carrying the message of the failure it wraps.
 */
package com.caltatec.util.net;

public class HttpException extends Exception {
	private static final long serialVersionUID = -6814452760582465505L;

	public HttpException() {
		super();
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

}
