package com.caltatec.visit.factory;

import android.os.AsyncTask;
import android.util.Log;

import com.entity.VisitUserListEntity;
import com.util.UtilFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a visitor list to the cache file UtilVisit.getLocalNewList reads back
 * (cache folder 3 + the name given to execute). The entity is serialized when the task is
 * created, so later changes to the shared list do not race with the write.
 */
public class VisitCacheSave extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "VisitCacheSave";
	private byte[] mData;

	public VisitCacheSave(VisitUserListEntity entity) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(entity);
			oos.close();
			mData = bos.toByteArray();
		} catch (IOException e) {
			Log.w(TAG, "serialize failed", e);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (mData == null || params == null || params.length == 0) {
			return false;
		}
		File file = new File(UtilFolder.getInstance().getIndexFolder(3) + params[0]);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(mData);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "write " + file + " failed", e);
			// A half-written cache would not read back; drop it.
			file.delete();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.w(TAG, "close failed", e);
				}
			}
		}
	}
}
