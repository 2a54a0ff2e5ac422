/*
 * Holds a VisitEntity list with its page, prov, sex, video, hot and has_more values. getInstance
 * creates one object on its first call and keeps it in a static field, so all callers of
 * getInstance share one list and paging state. The public constructor makes separate objects that
 * are not shared.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class VisitUserListEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private static VisitUserListEntity sInstance;
	/**
	 * Null until setmUserList is called; the getter hands back that same reference, not a copy.
	 */
	private ArrayList<VisitEntity> mUserList;
	private int has_more;
	private int mPage;
	private String mProv;
	private int mSex;
	private int isVideo;
	private int isHot;

	public VisitUserListEntity() {
	}

	public static VisitUserListEntity getInstance() {
		if (sInstance == null) {
			sInstance = new VisitUserListEntity();
		}
		return sInstance;
	}

	public ArrayList<VisitEntity> getmUserList() {
		return mUserList;
	}

	public void setmUserList(ArrayList<VisitEntity> mUserList) {
		this.mUserList = mUserList;
	}

	public int getmPage() {
		return mPage;
	}

	public void setmPage(int mPage) {
		this.mPage = mPage;
	}

	public String getmProv() {
		return mProv;
	}

	public void setmProv(String mProv) {
		this.mProv = mProv;
	}

	public int getmSex() {
		return mSex;
	}

	public void setmSex(int mSex) {
		this.mSex = mSex;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public int getHas_more() {
		return has_more;
	}

	public void setHas_more(int has_more) {
		this.has_more = has_more;
	}

}
