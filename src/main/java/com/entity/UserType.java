package com.entity;

import java.io.Serializable;

/**
 * Serializable query state: sex, prov, a video marker, paging cursors and has_more, matching the
 * paging fields of NearBack.
 */
public class UserType implements Serializable{
	private static final long serialVersionUID = 1L;
	public int mSex;
	public String mProv;
	public int isVideo;
	public String mLastId;
	public String mPleasedPart;
	public int mPage;
	public int has_more;
	public String last_uid_str;
	public String last_index;
}
