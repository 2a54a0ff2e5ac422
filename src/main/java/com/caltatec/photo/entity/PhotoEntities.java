/*
 * Holds one page of an album's photos, paged by page and has_more. It also carries the album's
 * name, covers, counts, space usage and the user's permission level, parsed as a BaseEntity
 * subclass.
 */
package com.caltatec.photo.entity;

import com.entity.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoEntities extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public int  comment_hidden; 
	public String	group_name;
	public double end_memory;//当前空间的占用
	public String face; 
	public  String 	group_face_small;
	
	public int  page;        
	public int  now_site;//拖动条座标
	public int  great_site;      
	public int  has_more;   
	public double peak_memory;//空间最大上限
	public int photo_count; //照片数量
	public int level_num;//用户此群空间权限
	public  String 	group_id;
	public String group_face ;
	public int photo_sum;//相册图片数量
	public ArrayList<PhotoListItem> photo; 
	@Override
	public String toString() {
		// Builds a log string of most fields; comment_hidden is not included. The photo list
		// prints through each PhotoListItem's toString, and a null list prints as null.
		return "PhotoEntities [group_name=" + group_name + ", end_memory="
				+ end_memory + ", face=" + face + ", group_face_small="
				+ group_face_small + ", page=" + page + ", now_site="
				+ now_site + ", great_site=" + great_site + ", has_more="
				+ has_more + ", peak_memory=" + peak_memory + ", photo_count="
				+ photo_count + ", photo=" + photo + ", level_num=" + level_num
				+ ", group_id=" + group_id + ", group_face=" + group_face
				+ ", photo_sum=" + photo_sum + "]";
	}

	

}
