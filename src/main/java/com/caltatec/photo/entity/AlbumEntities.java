/*
 * Holds the list of albums returned together with space usage, current end_memory against the
 * peak_memory limit, and access and cover fields.
 */
package com.caltatec.photo.entity;

import com.entity.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumEntities extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	public ArrayList<PhotoAlbumItem> photo_group;
	public double end_memory;//当前空间的占用
	public double peak_memory;//空间最大上限
	public  String 	access_passwd;
	public String group_privacy_face;
	public  String group_passwd_face;
}
