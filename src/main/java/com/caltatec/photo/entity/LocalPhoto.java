package com.caltatec.photo.entity;

/**
 * 本地相册中的图片对象
 */
public class LocalPhoto {
	// 本地图片id
	public long id;
	// 本地图片路径
	public String mFilePath;
	// 本地图片content uri
	public String mContentUri;
	// 本地图片相册ID
	public long bucket_id;
}
