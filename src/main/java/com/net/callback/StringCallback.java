/*
 * Decodes the buffered body as UTF-8. Every Java platform supports UTF-8, so the wrapped
 * UnsupportedEncodingException is not expected.
 */
package com.net.callback;

import com.net.exception.BindDataException;

import java.io.UnsupportedEncodingException;

public abstract class StringCallback extends AbstractBytesCallback<String> {

	@Override
	public String bindData2BackType() throws BindDataException {
		byte[] data = mOutputStream.toByteArray();

		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BindDataException(e);
		}
	}

}
