/*
 * Saves and loads serialized VisitUserListEntity snapshots of two visitor lists, kept as files
 * named by mComeInName or mGoToName in UtilFolder's index folder 3. backupVisitList fills the
 * shared VisitUserListEntity with the list, page and has_more values and hands it to
 * VisitCacheSave along with the file name. getLocalNewList and isCacheUsers read a file back with
 * ObjectInputStream.
 */
package com.caltatec.visit.factory;

import android.content.Context;

import com.entity.UserType;
import com.entity.VisitEntity;
import com.entity.VisitUserListEntity;
import com.util.UtilFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class UtilVisit {

	public static String mComeInName = "New.ComeInBackUp";
	/** 找谁 **/
	public static String mGoToName = "New.GoToBackUp";
	private static UtilVisit sInstance;
	private VisitUserListEntity mEntity;

	private Context mCon;

	public UtilVisit(Context mCon) {
		this.mCon = mCon;
	}

	public static UtilVisit getInstance(Context mCon) {
		if (sInstance == null) {
			sInstance = new UtilVisit(mCon);
		}
		return sInstance;
	}

	/**
	 * 保存浏览记录
	 */
	public void backupVisitList(UserType mUserType, ArrayList<VisitEntity> mUserList, String mName) {
		// The entity is fetched once and then reused, so each backup overwrites the fields of that
		// same object before the save task runs.
		if (mEntity == null) {
			mEntity = VisitUserListEntity.getInstance();
		}
		mEntity.setmUserList(mUserList);
		mEntity.setmPage(mUserType.mPage);
		mEntity.setHas_more(mUserType.has_more);

		new VisitCacheSave(mEntity).execute(mName);
	}

	/**
	 * Returns null when the file is missing or when reading or casting fails; every exception is
	 * printed and swallowed.
	 */
	public static VisitUserListEntity getLocalNewList(String mName) {
		File mFile;
		VisitUserListEntity ts = null;
		try {
			mFile = new File(UtilFolder.getInstance().getIndexFolder(3) + mName);
			if (mFile.exists()) {
				FileInputStream fis = new FileInputStream(mFile);
				try {
					ObjectInputStream oin = new ObjectInputStream(fis);

					ts = (VisitUserListEntity) oin.readObject();
					oin.close();
				} finally {
					fis.close();
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return ts;
	}
	
	/**
	 * 缓存是否存在
	 */
	public static boolean isExisted(String mName){
		File mFile;
		mFile = new File(UtilFolder.getInstance().getIndexFolder(3) + mName);
		return mFile.exists();
		
	}

	/*
	 * 删除缓存文件
	 */
	public void deleteBackFile(String name) {
		File file = new File(UtilFolder.getInstance().getIndexFolder(3) + name);
		if (file.exists()) {
			file.delete();
		}
	}


	public static VisitUserListEntity isCacheUsers(int mType) {
		String mName = "";
		// Type 1 maps to the GoTo file and type 2 to the ComeIn file, so isCacheUsers(2) reads
		// New.ComeInBackUp.
		switch (mType) {
		case 1:
			mName = UtilVisit.mGoToName;
			break;
		case 2:
			mName = UtilVisit.mComeInName;
			break;
		default:
			break;
		}
		return getLocalNewList(mName);
	}

}
