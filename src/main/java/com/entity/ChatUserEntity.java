/*
 * Holds a chat user's id, face and a spannable nickname for styled display.
 */
package com.entity;

import android.text.SpannableStringBuilder;

public class ChatUserEntity {
	public SpannableStringBuilder nickname;
	public String uid;
	public String face;
}
