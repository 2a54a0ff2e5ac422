/*
 * Listener with two outcomes: onComplete with a path and an int time, or onError.
 */
package com.dalvelix;

public interface AudioRecordListenner {
	// 录音结束
	public void onComplete(String path, int time);

	public void onError();
}
