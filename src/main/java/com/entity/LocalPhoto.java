/*
 * Holds one photo's id, file path, bucket_id and content URI string.
 */
package com.entity;

/**
 *
 * Description: 本地图片
 */
public class LocalPhoto {
    public long id;
    public String mFilePath;
    public long bucket_id;
    public String mContentUri;
}
