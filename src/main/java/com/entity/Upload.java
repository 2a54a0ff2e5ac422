/*
 * Key, time and uid strings, the same three that ParamUpload carries.
 */
package com.entity;

public class Upload {
	public String key;
	public String time;
	public String uid;
}
