/*
 * Buffers the response body in memory. Each getOutputStream call replaces mOutputStream with a
 * fresh buffer, which subclasses read in bindData2BackType.
 */
package com.net.callback;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public abstract class AbstractBytesCallback<T> extends AbstractCallback<T>{

	protected ByteArrayOutputStream mOutputStream;
	
	@Override
	public OutputStream getOutputStream() {
		mOutputStream = new ByteArrayOutputStream();
		return mOutputStream;
	}
	
}
