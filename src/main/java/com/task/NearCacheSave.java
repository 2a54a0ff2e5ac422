package com.task;

import android.os.AsyncTask;

import com.entity.NearUserListEntity;
import com.util.UtilFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a near/online user list off the UI thread to the cache folder (index 3) under
 * params[0], where UtilNear.getLocalNewList reads it back with an ObjectInputStream.
 */
public class NearCacheSave extends AsyncTask<String, Void, Void> {
	private NearUserListEntity mEntity;

	public NearCacheSave(NearUserListEntity entity) {
		mEntity = entity;
	}

	@Override
	protected Void doInBackground(String... params) {
		if (mEntity == null || params == null || params.length == 0 || params[0] == null) {
			return null;
		}
		String folder = UtilFolder.getInstance().getIndexFolder(3);
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Written to a temporary file first and renamed, so a reader never sees half a list.
		File target = new File(folder + params[0]);
		File temp = new File(folder + params[0] + ".tmp");
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(temp));
			out.writeObject(mEntity);
			out.flush();
			out.close();
			out = null;
			if (target.exists()) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				temp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
