/*
 * Contract for watching transfer progress; UPLOAD (1) and DOWNLOAD (16) are separate bits, so both
 * together give 17.
 */
package com.solnevel.framework.volley;

import com.solnevel.framework.volley.strateg.IProgressStrateg;

public interface IProgress {
	int NONE = 0;
	int UPLOAD = 1;
	int DOWNLOAD = 1 << 4;

	int getWatchProgressType();

	void postProgress(long currentLength, long totalLength);

	IProgressStrateg getProgressStrateg(int progressType);
}
