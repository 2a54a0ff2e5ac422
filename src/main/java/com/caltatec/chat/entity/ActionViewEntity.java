/*
 * Holds a display name paired with an integer resource id.
 */
package com.caltatec.chat.entity;

public class ActionViewEntity {
	public String mName;
	public int mResId;
}
