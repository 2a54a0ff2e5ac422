/*
 * Hands the whole buffered response body to callback as raw bytes.
 */
package com.net.callback;

import com.net.exception.BindDataException;

public abstract class ByteCallback extends AbstractBytesCallback<byte[]>{

	@Override
	public byte[] bindData2BackType() throws BindDataException {
		return mOutputStream.toByteArray();
	}
}
