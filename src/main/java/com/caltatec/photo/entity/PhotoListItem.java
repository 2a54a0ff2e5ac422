/*
 * Carries one album photo: image addresses at several sizes, comment data, owner and group ids, an
 * optional video address and a read flag. It is Serializable, and items sort by order_num with the
 * highest first. Most fields are public and mutable, and the accessors reach the same fields.
 */
package com.caltatec.photo.entity;

import android.util.Log;

import java.io.Serializable;

/**
 * 展示每个相册图片对象
 */
public class PhotoListItem implements Serializable, Comparable<PhotoListItem> {
	private static final long serialVersionUID = 1L;
	public String jump_url;
	// 相片id
	public String photo_id;
	// 清晰图地址
	public String img;
	// 图片地址
	public String img_path;
	// 评论数
	public int comment_count;
	// 缩略图地址
	public String img_path_small;
	// 内容
	public String content;
	// 是否被设为头像
	public int check_type;
	// windows高度
	public int height;
	// windows宽度
	public int width;
	//群空间id
	public String group_id;
	// 方向
	public String img_path_info;	
	// 评论ID
	public int comment_id;
	// 评论类型
	public int comment_type;
	//获取相片所有者uid
	public String uid;
	//获取相片排序索引
	public int order_num;
	//获取相片视频地址
	public String video;
	//获取相片的已读未读状态0表示未读，1表已读
	public int is_read;


	@Override
	public String toString() {
		// Builds a semicolon-separated string for logging. jump_url, img and video are not part of
		// the output.
		String info = "photo_id = " + photo_id + ";uid = " +uid+ ";group_id = " + group_id + ";order_num = " +order_num+";content = " + content + ";" + "img_path = " + img_path + ";" + "img_path_small = " + img_path_small + ";" + "comment_count = "
				+ comment_count + ";" + "check_type = " + check_type + ";" + "comment_id = " + comment_id + ";" + "height = " + height + ";" + "width = " + width + ";" + "comment_type = " + comment_type + ";"
				+ "img_path_info = " + img_path_info + ";" + "comment_type = " + comment_type + ";"+ "is_read = " + is_read;
		return info;
	}

	public int getCheck_type() {
		return check_type;
	}

	public void setCheck_type(int check_type) {
		this.check_type = check_type;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public String getImg_path_info() {
		return img_path_info;
	}

	public void setImg_path_info(String img_path_info) {
		this.img_path_info = img_path_info;
	}

	public int getComment_id() {
		return comment_id;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}

	public int getComment_type() {
		return comment_type;
	}

	public void setComment_type(int comment_type) {
		this.comment_type = comment_type;
	}

	public int getOrder_num() {
		return order_num;
	}

	public void setOrder_num(int order_num) {
		this.order_num = order_num;
	}

	// 按 order_num 降序排列
	@Override
	public int compareTo(PhotoListItem another) {
		// Same descending rule as PhotoAlbumItem: an order_num of 7 against 3 returns -1, so 7
		// sorts first, and equal numbers return 0. The result comes from comparisons rather than
		// subtraction, so extreme int values cannot overflow it. Each comparison also logs both
		// numbers.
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
