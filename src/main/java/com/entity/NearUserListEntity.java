/*
 * Keeps a user list and the query values that produced it (page, prov, sex, video and hot markers,
 * has_more) behind getters and setters. getInstance lazily creates one shared object in a static
 * field, so all code that goes through it sees the same list and paging state. Objects made with
 * the public constructor are separate and not shared.
 */
package com.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class NearUserListEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Being static, it is not part of the serialized form, and it lasts as long as the class stays
     * loaded.
     */
    private static NearUserListEntity sInstance;
    private ArrayList<NearEntity> mUserList;
    private int has_more;
    private int mPage;
    private String mProv;
    private int mSex;
    private int isVideo;
    private int isHot;

    public NearUserListEntity() {
    }

    public static NearUserListEntity getInstance() {
        if (sInstance == null) {
            sInstance = new NearUserListEntity();
        }
        return sInstance;
    }

    public ArrayList<NearEntity> getmUserList() {
        return mUserList;
    }

    /**
     * Stores the caller's list reference itself, so later edits to that list show through
     * getmUserList.
     */
    public void setmUserList(ArrayList<NearEntity> mUserList) {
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
