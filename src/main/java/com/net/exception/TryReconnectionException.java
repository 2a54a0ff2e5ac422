/*
 * Subtype of GetOutputStreamException for a failure after which the request may be sent again; a
 * catch for the parent type also receives it, so catch this one first.
 */
package com.net.exception;

/**
 * 
 * 
 * 比如说当在上传文件流的时候，发生了IO异常，需要重新连接执行第二次，捕获该异常服务器第一次已经接收到文件，
 * 通知我们可以引发下一次请求
 * 
 * 
 */
public class TryReconnectionException extends GetOutputStreamException {
	private static final long serialVersionUID = 1449786911763485185L;

	public TryReconnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TryReconnectionException(String detailMessage) {
		super(detailMessage);
	}

	public TryReconnectionException(Throwable throwable) {
		super(throwable);
	}
}
