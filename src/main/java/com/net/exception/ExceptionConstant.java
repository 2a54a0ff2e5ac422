/*
 * Constants-only final class giving error handlers two int results to return.
 */
package com.net.exception;

/**
 * 
 * 
 * 
 *         错误处理状态码，0继续向下执行，1引发错误停止向下执行
 * 
 */
public final class ExceptionConstant {
	

	public static final int HANDLER_ERROR_CONTINUE = 0;
	public static final int HANDLER_ERROR_BREAK = 1;

}
