/*
 * Upload settings: general and chat image limits, plus key, time and uid strings.
 */
package com.entity;

public class ParamUpload {
	public ParamImg params;
	public ParamImgChat chat_upload_params;
	public String key;
	public int chat_socket_uploads;
	public String time;
	public String uid;
}
