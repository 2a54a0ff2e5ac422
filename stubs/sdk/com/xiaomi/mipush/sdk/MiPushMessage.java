// Stand-in for the Xiaomi Push SDK class com.xiaomi.mipush.sdk.MiPushMessage (the SDK is not served
// by any registry here): one pushed message, as handed to PushMessageReceiver.onReceiveMessage.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mContent;
	private int mPassThrough;
	private boolean mNotified;

	/** The message body (the app sends JSON). */
	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/** 0 for a notification message, 1 for a pass-through message. */
	public int getPassThrough() {
		return mPassThrough;
	}

	public void setPassThrough(int passThrough) {
		mPassThrough = passThrough;
	}

	/** Whether the message was shown in the notification bar. */
	public boolean isNotified() {
		return mNotified;
	}

	public void setNotified(boolean notified) {
		mNotified = notified;
	}
}
