/*
 * A serializable record for one user in a NearBack list. serialVersionUID is fixed at 1, so
 * streams written earlier still read after compatible field changes.
 */
package com.entity;

import java.io.Serializable;

public class NearEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	public int sex;
	public int age;
	public String uid;
	public String nickname;
	public String voice_url;
	public String want_title;
	public int is_vip;
	public int is_hot;
	public String voice_length;
	public String face_url;
	public String login_time;
	public int is_bind_weibo;
	public int is_videoauth;
	public int photo_count;
}
