/*
 * Holds one photo album entry for an album list: the bucket it groups, its first photo's id and
 * thumbnail path, a display name, a photo count and a content address string. Private fields are
 * reached only through plain getter and setter pairs.
 */
package com.entity;

public class AlbumListEntity {

	/**
	 * 相簿文件夹ID
	 */
	private long bucket_id;

	/**
	 * 第一张照片ID
	 */
	private long photo_id;

	/**
	 * 展示名称
	 */
	private String dispaly_name;

	/**
	 * 相册数量
	 */
	private int photo_count;

	/**
	 * 第一张照片的缩略图路径
	 */
	private String frist_photo_path;

	/**
	 * 照片url
	 */
	private String context_uri;

	/**
	 * Accessors only store and return values and check nothing. A new instance holds 0 in the
	 * numeric fields and null in the string fields until a setter runs.
	 */
	public long getBucket_id() {
		return bucket_id;
	}

	public void setBucket_id(long bucket_id) {
		this.bucket_id = bucket_id;
	}

	public long getPhoto_id() {
		return photo_id;
	}

	public void setPhoto_id(long photo_id) {
		this.photo_id = photo_id;
	}

	public String getDispaly_name() {
		return dispaly_name;
	}

	public void setDispaly_name(String dispaly_name) {
		this.dispaly_name = dispaly_name;
	}

	public int getPhoto_count() {
		return photo_count;
	}

	public void setPhoto_count(int photo_count) {
		this.photo_count = photo_count;
	}

	public String getFrist_photo_path() {
		return frist_photo_path;
	}

	public void setFrist_photo_path(String frist_photo_path) {
		this.frist_photo_path = frist_photo_path;
	}

	public String getContext_uri() {
		return context_uri;
	}

	public void setContext_uri(String context_uri) {
		this.context_uri = context_uri;
	}

}
