/*
 * Keeps a nearby or online user list in a cache file and reads it back as a NearUserListEntity.
 * backupNearList copies paging and filter fields from a UserType into one shared entity and passes
 * it to NearCacheSave with the file name. getLocalNewList deserializes the named file with
 * ObjectInputStream, and isCacheUsers picks the file name from a type number. Every path is built
 * by joining getIndexFolder(3) and the name by string concatenation, with no separator added here.
 */
package com.util;

import android.content.Context;

import com.entity.NearEntity;
import com.entity.NearUserListEntity;
import com.entity.UserType;
import com.task.NearCacheSave;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class UtilNear {

	/**
	 * isCacheUsers maps type 0 to this name.
	 */
	public static String mOnLineName = "New.OnlineBackUp";// 新在线列表文件名;
	/**
	 * isCacheUsers maps type 1 to this name.
	 */
	public static String mNearbyName = "New.NearbyBackUp";// 新附近列表文件名;

	private NearUserListEntity mEntity;
	private Context mCon;
	/**
	 * Built by the first getInstance call and kept with the Context given on that call.
	 */
	private static UtilNear sInstance;

	public UtilNear(Context c) {
		this.mCon = c;
	}

	public static UtilNear getInstance(Context c) {
		// Later calls ignore their Context and return the instance made with the first one.
		if (sInstance == null) {
			sInstance = new UtilNear(c);
		}
		return sInstance;
	}

	public void backupNearList(UserType mUserType, ArrayList<NearEntity> mUserList, String mName) {
		// The entity is fetched once and reused, so every NearCacheSave gets the same object and
		// each backup overwrites the fields of the object handed to earlier saves.
		if (mEntity == null) {
			mEntity = NearUserListEntity.getInstance();
		}
		mEntity.setmUserList(mUserList);
		mEntity.setmPage(mUserType.mPage);
		mEntity.setmProv(mUserType.mProv);
		mEntity.setHas_more(mUserType.has_more);
		mEntity.setmSex(mUserType.mSex);
		mEntity.setIsVideo(mUserType.isVideo);
		new NearCacheSave(mEntity).execute(new String[] { mName });
	}
	
	/**
	 * 查询本地cache数据；
	 * 
	 * @param mName
	 * @return
	 */
	public static NearUserListEntity getLocalNewList(String mName) {
		// Stays null when the file is absent or any read step fails, so callers must handle null.
		NearUserListEntity ts = null;
		try {
			File mFile = new File(UtilFolder.getInstance().getIndexFolder(3) + mName);
			if (mFile.exists()) {
				FileInputStream fis = new FileInputStream(mFile);
				try {
					ObjectInputStream oin = new ObjectInputStream(fis);
					// A file holding another type throws ClassCastException, which the generic
					// catch turns into a null result.
					ts = (NearUserListEntity) oin.readObject();
					oin.close();
				} finally {
					// Runs even if readObject throws, so the file stream is closed on every path.
					fis.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return ts;
	}
	
	/**
	 * 判断cache文件是否存在；
	 * 
	 * @param mName
	 * @return
	 */
	public static boolean isExisted(String mName) {
		File mFile = new File(UtilFolder.getInstance().getIndexFolder(3) + mName);
		return mFile.exists();
	}

	
	public void deleteBackFile(String name){
		File file=new File(UtilFolder.getInstance().getIndexFolder(3) + name);
		if(file.exists()){
			// The boolean result of delete is ignored, so a failed delete passes silently.
			file.delete();
		}
	}
	
	
	/**
	 * 根据用户类型，读取缓存的用户列表；
	 */
	public static NearUserListEntity isCacheUsers(int mType) {
		String mName = "";
		// Only 0 and 1 select one of the two fixed file names.
		switch (mType) {
		case 0:
			mName = mOnLineName;
			break;
		case 1:
			mName = mNearbyName;
			break;
		}
		return getLocalNewList(mName);
	}
	
}
