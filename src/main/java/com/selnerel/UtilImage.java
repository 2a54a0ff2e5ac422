/*
 * Maps a URL and a type to a file under a per-type folder, named by the MD5 of the URL. Type 1
 * gets ".jjdd" and type 4 ".png". getImgFile builds the path used for reading and saveImage builds
 * the same path for writing. Both must use the same folder, hash and suffix, or saved images are
 * never found again. saveImage replaces any existing file and copies the whole stream into it.
 */
package com.selnerel;

import android.text.TextUtils;

import com.util.MD5;
import com.util.UtilFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片加载工具
 */
public class UtilImage {

    /**
     * 根据地址和类型取得缓存文件
     */
    public static File getImgFile(String mUrl, int mType) {
        // Stays null for an empty URL.
        File result = null;

        if (!TextUtils.isEmpty(mUrl)) {
            String mSuffix = null;
            switch (mType) {
                case 1:
                    mSuffix = UtilFolder.getInstance().getIndexFolder(mType) + MD5.getMD5(mUrl) + ".jjdd";
                    break;
                case 4:
                    mSuffix = UtilFolder.getInstance().getIndexFolder(mType) + MD5.getMD5(mUrl) + ".png";
                    break;
            }
            result = new File(mSuffix);
        }
        return result;
    }

    public static File saveImage(InputStream mIs, int mType, String mUrl) {

        File mFile = null;
        if (!TextUtils.isEmpty(mUrl) && mIs != null) {

            String mSuffix = null;
            // Only types 1 and 4 set a suffix. Concatenating a null suffix appends the text "null".
            switch (mType) {
                case 1:
                    mSuffix = ".jjdd";
                    break;
                case 4:
                    mSuffix = ".png";
                    break;
            }

            mFile = new File(UtilFolder.getInstance().getIndexFolder(mType) + MD5.getMD5(mUrl) + mSuffix);

            OutputStream output = null;
            boolean mOpenSuccess = true;
            try {
                // Creates missing parent folders. Its result is ignored, so a failure shows up at
                // createNewFile instead.
                mFile.getParentFile().mkdirs();

                // Deletes the old copy first so that createNewFile can succeed and the new
                // download replaces it.
                if (mFile.exists() && mFile.isFile()) {
                    mFile.delete();
                }

                // If createNewFile returns false, mOpenSuccess is cleared and the method returns
                // null.
                if (mFile.createNewFile()) {

                    output = new FileOutputStream(mFile);
                    final byte[] buffer = new byte[4096];
                    int read;

                    // Copies in 4096-byte chunks until read returns -1. The caller's input stream
                    // is not closed here.
                    while ((read = mIs.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    output.flush();
                } else {
                    mOpenSuccess = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mOpenSuccess = false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On any failure the method returns null. The file is deleted only if the output
                // stream had been opened.
                if (!mOpenSuccess) {
                    if (output != null) {
                        mFile.delete();
                    }
                    mFile = null;
                }
            }
        }
        return mFile;
    }

}
