/*
 * Finds the foreground activity among a pool of weakly held activities, and runs an in-app APK
 * update. forceUpgrade builds a non-cancelable horizontal progress dialog with getDialog and wires
 * download progress, failure and cancel handlers to a GET Request. It shows the dialog before
 * executing the request. On success it dismisses the dialog and calls installApp, which hands the
 * file to the package installer and may finish the calling activity.
 */
package com.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.net.callback.FailCallback;
import com.net.callback.FileCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class UtilApk {
    /**
     * Compares the top component of the most recent running task with each live activity held in
     * ActPools. Returns null when the service is missing, no entry matches, or any exception is
     * thrown, such as get(0) on an empty task list.
     */
    public static Activity getCurrentActivity(Context mCon) {
        try {
            ActivityManager mActManager = (ActivityManager) mCon
            .getSystemService(Context.ACTIVITY_SERVICE);
            if (mActManager == null) {
                return null;
            }
            ComponentName cn = mActManager
            .getRunningTasks(1).get(0).topActivity;
            Iterator<?> iter = ActPools.getContextObjects().entrySet()
            .iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                @SuppressWarnings("unchecked")
                WeakReference<Activity> val = (WeakReference<Activity>) entry
                .getValue();
                // Entries whose activity has already been collected are skipped.
                if (val.get() != null && val.get().getComponentName().equals(cn)) {
                    return val.get();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    public static ProgressDialog getDialog(final Activity mAct) {
        ProgressDialog mProDialog = new ProgressDialog(mAct);
        mProDialog.setTitle("程序更新");
        mProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProDialog.setMessage("下载中,请稍候...");
        mProDialog.setIndeterminate(false);
        // A max of 100 matches the percentage computed by the progress listener in forceUpgrade.
        mProDialog.setMax(100);
        mProDialog.setCancelable(false);
        return mProDialog;
    }


    public static void installApp(String mApkPath, final Activity mAct, final boolean isClose) {
        Uri uri = Uri.fromFile(new File(mApkPath)); 
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This MIME type makes the system route the view intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
        mAct.startActivity(intent);
        // When isClose is set, the calling activity finishes right after the installer is
        // launched.
        if (isClose) {
            mAct.finish();
        }
    }
    
  //强制升级
    public static void forceUpgrade(String mUrl,  final Activity mAct, final boolean isClose) {
        final ProgressDialog mDialog = getDialog(mAct);
        final Request request = new Request(mUrl);
        request.setHttpType("GET");
        request.setCallback(new FileCallback() {
            @Override
            public void callback(String filePath) {
                if(mDialog != null){
                    mDialog.dismiss();
                }
                installApp(filePath, mAct, isClose);
            }
        }.setFilePath(UtilFolder.getInstance().getIndexFolder(1) + MD5.getMD5(mUrl) + ".apk"));

        request.setRequsetListener(new OnRequestListener() {
            @Override
            public void onProgressUpdate(long currentSize, long totalSize) {
                // The guard avoids dividing by zero when the total size is unknown; for example
                // 512 of 2048 bytes sets progress to 25.
                if (totalSize > 0) {
                    mDialog.setProgress((int) (currentSize * 100 / totalSize));
                }
            }
        });
        request.setFailCallback(new FailCallback() {
            @Override
            public void onHasAnyException(Throwable result) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
        // If the dialog is cancelled, the download task is cancelled with interruption, but only
        // while it is still running.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null && request.getAsyncTask() != null && !request.getAsyncTask().isCancelled()) {
                    request.getAsyncTask().cancel(true);
                }
            }
        });
        mDialog.show();
        request.execute(mAct.getApplicationContext());
    }
}
