/*
 * Holds the reply after editing a date: share data with an icon, title and link, and a rank flag
 * where 1 means boys and 0 means girls.
 */
package com.entity;

import java.io.Serializable;

public class EatDetailEditEntityBack extends BaseEntity{
	
	private static final long serialVersionUID = 1L;
	public ShareInfo share_info ;//分享数据
	public int rank;//1男生上榜，0女生上榜
	
	public class ShareInfo implements Serializable{
		public String img_url;//图标
		public String title;//标题
		public String jump_url;//分享链接
		
	}
}
