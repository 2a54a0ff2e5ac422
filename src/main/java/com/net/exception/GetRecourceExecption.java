/*
 * Checked exception thrown by getFileStreams when a file cannot be opened, carrying the original
 * exception as its cause.
 */
package com.net.exception;

/***
 * 获取资源异常
 * 
 * 
 */
public class GetRecourceExecption extends Exception {

	private static final long serialVersionUID = -3590658359379106600L;

	public GetRecourceExecption(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GetRecourceExecption(String detailMessage) {
		super(detailMessage);
	}

	public GetRecourceExecption(Throwable throwable) {
		super(throwable);
	}

}
