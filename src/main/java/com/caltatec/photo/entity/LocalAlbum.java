/*
 * A plain mutable holder for one local album's ids, name, photo count, cover path and content URI
 * string. The accessors copy values in and out without validation; unset numbers stay 0 and unset
 * strings stay null.
 */
package com.caltatec.photo.entity;

/**
 * 本地相册对象
 */
public class LocalAlbum {
	private long bucket_id;
	private long photo_id;
	private String dispaly_name;
	/**
	 * Stored exactly as set. Nothing here keeps it in step with an actual list of LocalPhoto
	 * objects.
	 */
	private int photo_count;
	private String frist_photo_path;
	private String context_uri;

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
