/*
 * Listener with two outcomes: onComplete carrying a Bundle, or onCancel with no data.
 */
package com.dalvelix;

import android.os.Bundle;

public interface IVoiceRecordListener {
	public void onComplete(Bundle bundle);

	public void onCancel();
}
