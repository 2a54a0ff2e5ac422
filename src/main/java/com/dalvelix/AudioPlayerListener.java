package com.dalvelix;

/**
 * Receives playback start, end and error events, with no arguments.
 */
public interface AudioPlayerListener {
	// 开始播放
	public void onStart();

	// 停止播放
	public void onEnd();

	// 播放发生错误
	public void onError();
}
