/*
 * Delivers the path of the file the response was written to.
 */
package com.net.callback;

public abstract class FileCallback extends AbstractFileCallback<String> {

	@Override
	public String bindData2BackType() {
		return mFilePath;
	}

}
