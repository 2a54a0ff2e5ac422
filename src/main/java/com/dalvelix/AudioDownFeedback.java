/*
 * Single-method callback interface whose implementer receives one audio path as a String.
 */
package com.dalvelix;

/**
 * 音频下载后的回调
 */
public interface AudioDownFeedback {
	public void callback(String audioPath);
}
