/*
 * Describes one photo album or group space as parsed from JSON by Gson. When the Gson instance is
 * built to require @Expose, albumItems and PhotoTitle are skipped because they lack the
 * annotation. Items sort by order_num with the largest first through compareTo. Public fields and
 * accessors read and write the same state, so either route can be used.
 */
package com.caltatec.photo.entity;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoAlbumItem implements Serializable, Comparable<PhotoAlbumItem> {
	private static final long serialVersionUID = 1L;
	@Expose
	public int order_num;
	
	@Expose
	public String group_face; 
	@Expose
	public String group_face_small; 
	@Expose
	private String data; 
	@Expose
	public String group_name; 
	@Expose
	public String group_id; 
	@Expose
	public int photo_count; 
	@Expose
	private String uid; 
	@Expose
	private String self_uid;

	@Expose
	public int level_num = -2;
	
	/**
	 * Starts as an empty list, so callers can add items without a null check.
	 */
	public ArrayList<PhotoAlbumItem> albumItems = new ArrayList<PhotoAlbumItem>();//图片类目
	public String PhotoTitle; //相册名称
	/**是否隐私 */
	@Expose
	public boolean isPrivacy;
	/**群空间 访问密码 */
	@Expose
	public  String 	 	access_password;
	/** 群空间隐私封面  */
	@Expose
	private String group_privacy_face ;
	/** 群空间密码封面   */
	@Expose
	private String group_passwd_face ;
	

	public String getGroup_privacy_face() {
		return group_privacy_face;
	}
	public void setGroup_privacy_face(String group_privacy_face) {
		this.group_privacy_face = group_privacy_face;
	}
	public String getGroup_passwd_face() {
		return group_passwd_face;
	}
	public void setGroup_passwd_face(String group_passwd_face) {
		this.group_passwd_face = group_passwd_face;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSelf_uid() {
		return self_uid;
	}
	public void setSelf_uid(String self_uid) {
		this.self_uid = self_uid;
	}
	
	
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
 

	public boolean isPrivacy() {
		return isPrivacy;
	}
	public void setPrivacy(boolean isPrivacy) {
		this.isPrivacy = isPrivacy;
	}
	public String getPhotoTitle() {
		return PhotoTitle;
	}
	public void setPhotoTitle(String photoTitle) {
		PhotoTitle = photoTitle;
	}
	/**
	 * Reads and writes group_id, whose name differs from the accessor names.
	 */
	public String getGroupId() {
		return group_id;
	}
	public void setGroupId(String groupId) {
		this.group_id = groupId;
	}
	public String getGroup_face() {
		return group_face;
	} 
	public void setGroup_face(String group_face) {
		this.group_face = group_face;
	}
	/**
	 * Reads and writes group_name even though the accessor names and the setter parameter name
	 * differ.
	 */
	public String getmGroupName() {
		return group_name;
	}
	public void setmGroupName(String mPhotoListDesc) {
		this.group_name = mPhotoListDesc;
	}
	public int getOrder_num() {
		return order_num;
	}
	public void setOrder_num(int order_num) {
		this.order_num = order_num;
	}
	
	/** 群空间独有方法 */
	public String getAccess_password() {
		return access_password;
	}
	public void setAccess_password(String access_password) {
		this.access_password = access_password;
	}
	// 按 order_num 降序排列
	@Override
	public int compareTo(PhotoAlbumItem another) {
		// Returns -1 when this order_num is larger, so sorting puts higher numbers first: 5, 9 and
		// 2 sort to 9, 5, 2. Equal numbers return 0 and keep their order under a stable sort.
		// Every comparison writes both numbers to the debug log.
		Log.d("test", order_num + "  " +another.order_num);
		if(order_num > another.getOrder_num()){
			return -1;
		} else if (order_num == another.getOrder_num()) {
			return 0;
		} else {
			return 1;
		}
	}
 
	
}
