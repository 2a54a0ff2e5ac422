/*
 * Lays out the app's folders under "mly" on external storage and builds paths inside them.
 * mFolderPath is computed once, when the class loads, from getRootFolderPath. getIndexFolder,
 * bornImgPath and clearTypeFolder all index into mFoldArray, so the order of names there is part
 * of every path. createFolder makes the root and each subfolder on an AsyncTask. The clear and
 * delete helpers pass folder lists to UtilFile, and clearSomeEmojs deletes matching files in
 * "other" on its own thread.
 */
package com.util;

import android.os.AsyncTask;
import android.os.Environment;

import com.solnevel.framework.util.Trace;

import java.io.File;
import java.util.ArrayList;

public class UtilFolder {
    protected static final String TAG = "UtilFolder";
    private static UtilFolder sInstance;

    
    public UtilFolder() {
        }


    /**
     * The index selects a name from mFoldArray; for example 1 yields the root + "all" + separator.
     * An index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public String getIndexFolder(int index) {
        return mFolderPath + mFoldArray[index] + File.separator;
    }
    
    

    public static void clearOldFolds() {
        ArrayList<String> mFolders = new ArrayList<String>();
        // This is the same ".album" folder as mFoldArray index 4.
        mFolders.add(mFolderPath + ".album" + File.separator);
        UtilFile.clearFile(mFolders);
    }
    
    public static void clearTypeFolder(int type) {
        // Only type 3 ("other") and type 5 ("video") are cleared; any other value does nothing.
        switch (type) {
        case 3:
            {
                ArrayList<String> mFolders1 = new ArrayList<String>();
                mFolders1.add(mFolderPath + mFoldArray[3] + File.separator);
                UtilFile.clearFile(mFolders1);
                break;
            }
            
        case 5:
                ArrayList<String> mFolders = new ArrayList<String>();
                mFolders.add(mFolderPath + mFoldArray[type] + File.separator);
                UtilFile.clearFile(mFolders);
                break;
        }
    }
    
    public void createFolder() {
        new TaskCreater().execute();
    }
    
    class TaskCreater extends AsyncTask<String, Void, Void> {
        long mTime;
        @Override
        protected Void doInBackground(String... params) {
            try {
                // The root is created only when storage is mounted, but each subfolder is still
                // attempted. Exceptions are logged through Trace and are not rethrown.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File path = new File(mFolderPath);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }
                
                for (int i = 0; i < mFoldArray.length; i++) {
                    File mFile = new File(mFolderPath + File.separator
                    + mFoldArray[i]);
                    if (!mFile.exists()) {
                        mFile.mkdirs();
                    }
                }
            } catch (Exception e) {
                Trace.e(e.getMessage());
            }
            return null;
        }
    }

    public static UtilFolder getInstance() {
        if (sInstance == null) {
            sInstance = new UtilFolder();
        }
        return sInstance;
    }

    public static String bornImgPath(String string, int i) {
        // For example ("abc", 0) gives the root + "head" + separator + "abc.jpg".
        return mFolderPath + mFoldArray[i] + File.separator + string + ".jpg";
    }

    public static final String[] mFoldArray = new String[]{"head", "all", "voice", "other",".album", "video", "MLY"};

    public static String getRootFolderPath() {
        File mParentFolder = Environment.getExternalStorageDirectory();
        return mParentFolder.getPath() + File.separator + "mly" + File.separator;
    }

    public static boolean getSdcarStatus() {
        String mSdState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mSdState);
    }

    /**
     * Static fields initialize in textual order, so mFoldArray is already set when this path is
     * computed.
     */
    public static String mFolderPath = getRootFolderPath();
    
    public static void clearSomeEmojs(final ArrayList<String> mEmojs) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                File f = new File(mFolderPath + "other" + File.separator);
                if (f != null) {
                    if (f.exists()) {
                        File[] files = f.listFiles();
                        if (files != null) {
                            int count = 0;
                            for (File file : files) {
                                boolean delete = false;
                                // A file is deleted if its name contains any of the given strings.
                                // count totals the matches over all files so far and is logged
                                // after each file.
                                for (int i = 0; i < mEmojs.size(); i++) {
                                    String name = file.getName();
                                    if (name.contains(mEmojs.get(i))) {
                                        Trace.i(TAG, "name: " + name);
                                        delete = true;
                                        count++;
                                        break;
                                    }
                                }
                                Trace.i(TAG, "count: " + count);
                                
                                if (delete) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }});
        
        t.start();
    }
    

    public static String getUpImagePath() {
        // The fixed name means every call returns the same path in "all", so a new upload image
        // replaces the previous one.
        return getInstance().getIndexFolder(1) + "Img" + ".jpg";
    }
    
    
    
    /**
     * 暂时废弃掉老的临时图片图片文件
     */
    public static void delOldFolds() {
        ArrayList<String> mFolders = new ArrayList<String>();
        // This targets "album" without the leading dot, unlike clearOldFolds, and uses
        // UtilFile.deleteFile instead of clearFile.
        mFolders.add(mFolderPath + "album" + File.separator);
        UtilFile.deleteFile(mFolders);
    }
}
