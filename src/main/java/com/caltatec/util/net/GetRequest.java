/*
 * A GET request: the constructor sets the URL, and the param and header maps are set afterwards
 * and returned as given. Both maps are null until set, and nothing copies or checks them.
 */
package com.caltatec.util.net;

import java.util.Map;

public class GetRequest extends AbstractRequest {

	protected Map<String, String> mReqParams;

	protected Map<String, String> mRequestHeader;

	public GetRequest(String mUrl) {
		super();
		this.mUrl = mUrl;
	}

	@Override
	public Map<String, String> getRequestParam() {
		return mReqParams;
	}

	public void setRequestParam(Map<String, String> mReqParams) {
		this.mReqParams = mReqParams;
	}

	@Override
	public Map<String, String> getRequestHeader() {
		return mRequestHeader;
	}

	public void setRequestHeader(Map<String, String> header) {
		this.mRequestHeader = header;
	}

}
