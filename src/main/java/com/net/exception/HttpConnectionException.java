package com.net.exception;

/***
 * 网络连接异常: an HTTP connection could not be opened, written or read.
 */
public class HttpConnectionException extends Exception {

	private static final long serialVersionUID = 4203583920170341218L;

	public HttpConnectionException(String detailMessage) {
		super(detailMessage);
	}
}
