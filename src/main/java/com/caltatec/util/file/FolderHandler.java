/*
 * Sets the shared cache root to a hidden .jjdd folder on external storage and creates it along
 * with its fixed subfolders.
 */
package com.caltatec.util.file;

import android.os.Environment;

import com.caltatec.Common;

import java.io.File;

public class FolderHandler {

    /**
     * Subfolders created under the cache root; the voices entry is where VoiceFileUtil looks.
     */
    private String[] mFoldArray = { "img", "profile", "log", ".flag1", ".flag2", "voices", ".flag3" };
    private static FolderHandler sInstance = null;

    /**
     * Lazily creates the single instance on first call.
     */
    public static FolderHandler getInstance() {

        if (sInstance == null) {

            sInstance = new FolderHandler();
        }

        return sInstance;
    }

    public boolean getSdcarStatus() {

        String mSdState = Environment.getExternalStorageState();

        // True only for a read-write mount; a read-only mount reports a different state.
        return Environment.MEDIA_MOUNTED.equals(mSdState);
    }

    public void initCachePath() {

        String mFileName = ".jjdd";

        // Must run before UpdateLogo or VoiceFileUtil build paths from Common.mCachePath.
        Common.mCachePath = Environment.getExternalStorageDirectory() + File.separator + mFileName;

        File mParentFolder = new File(Common.mCachePath);
        if (!mParentFolder.exists()) {
            mParentFolder.mkdirs();
        }

        for (int i = 0; i < mFoldArray.length; ++i) {

            File mFile = new File(Common.mCachePath + File.separator + mFoldArray[i]);

            if (!mFile.exists()) {

                mFile.mkdirs();
            }
        }
    }
}
