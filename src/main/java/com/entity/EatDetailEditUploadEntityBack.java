/*
 * Holds an uploaded image's path and its small and big URLs.
 */
package com.entity;

public class EatDetailEditUploadEntityBack extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	
	public String img_path;
	public String img_small_url;
	public String img_big_url;
	
}
