/*
 * Listener with two outcomes: onComplete with an audio path, or onError.
 */
package com.dalvelix;

public interface OnAudioTrackListener {
	void onComplete(String audioPath);

	void onError();
}
