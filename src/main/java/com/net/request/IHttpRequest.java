/*
 * Accessors a request object exposes: its Request, URL and output stream.
 */
package com.net.request;

import java.io.OutputStream;

/**
 * 
 * 
 * 定义Http请求的生命周期
 * 
 */
public interface IHttpRequest {

	Request getRequest();

	String getUrl();

	OutputStream getStream();

}
