/*
 * Download request that reports success with the file path set by setFilePath rather than with any
 * response content, since parseNetworkResponse ignores the body. It waits 30 seconds with no
 * retries.
 */
package com.solnevel.framework.volley.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public abstract class FileDownloadRequest extends BaseRequest<String> implements IFileRequest{
	private String mFilePath;
	public FileDownloadRequest(String url) {
		super(url);
		// DefaultRetryPolicy(timeout ms, max retries, backoff): one 30-second attempt.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0));
	}

	@Override
	public String getFilePath() {
		return mFilePath;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// The result is null if setFilePath was never called.
		return Response.success(getFilePath(), HttpHeaderParser.parseCacheHeaders(response));
	}

	public FileDownloadRequest setFilePath(String filePath) {
		this.mFilePath = filePath;
		return this;
	}

}
