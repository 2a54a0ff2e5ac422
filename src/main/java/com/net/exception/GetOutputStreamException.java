/*
 * Checked exception for failures while obtaining an output stream; TryReconnectionException
 * extends it, so a catch of this type also receives that one.
 */
package com.net.exception;

/**
 * 
 * 
 * 
 * 输出文件流异常
 * 
 * 
 */
public class GetOutputStreamException extends Exception {
	private static final long serialVersionUID = 1449786911763485185L;

	public GetOutputStreamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GetOutputStreamException(String detailMessage) {
		super(detailMessage);
	}

	public GetOutputStreamException(Throwable throwable) {
		super(throwable);
	}
}
