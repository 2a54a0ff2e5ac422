/*
 * Gives the local file path a request is tied to, such as FileDownloadRequest's.
 */
package com.solnevel.framework.volley.request;

public interface IFileRequest {
	String getFilePath();
}
