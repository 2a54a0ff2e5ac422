/*
 * Holds a URL, an id and a status callback name; its serialVersionUID is public here.
 */
package com.entity;

public class WebPlayVoiceEntity extends BaseEntity {
	public static final long serialVersionUID = 1L;
	public String url;
	public String id;
	/** 播放状态回调 */
	public String statusFunc;
}
