/*
 * Checked exception whose three constructors pass a message, a cause, or both to Exception, so
 * callers must declare or catch it.
 */
package com.net.exception;

/**
 * 
 * 返回参数解析成对象异常
 *
 */
public class BindDataException extends Exception {
	private static final long serialVersionUID = 1449786911763485185L;

	public BindDataException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BindDataException(String detailMessage) {
		super(detailMessage);
	}

	public BindDataException(Throwable throwable) {
		super(throwable);
	}
}
