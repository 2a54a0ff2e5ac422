/*
 * Filter and selection state; type defaults to -1, while the index fields start at 0.
 */
package com.entity;

public class Sign {
	public String order;
	public String city;
	public String prov;
	public String mTitle;
	
	public int sex;
	/** 大分类 */
    public int mParentIndex;
    /** 小分类 */
    public int type = -1;
    /** 二级分类 */
    public int mChildIndex;
    public int mPopIndex;
    public int isVideo;
}
