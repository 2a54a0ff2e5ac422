/*
 * Installs itself as the default uncaught-exception handler and keeps the previous one. On a
 * crash, a worker thread shows the message as a toast and stores the message, the stack text and
 * device details through ObjectPools.mDBManager. The crashing thread waits for that store, then
 * passes the crash to the previous handler or kills the process. sendPreviousReportsToServer later
 * reads all stored unhandled logs on a background thread and uploads them as LogObj entries.
 */
package com.caltatec.util.log;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

import com.caltatec.consts.ObjectPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.pojo.LogObj;
import com.caltatec.util.MobileConfig;
import com.caltatec.util.net.HttpUrlHelper;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private String mStackStr = "";
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler INSTANCE;
    private Context mContext;
    private StackTraceElement[] mStackTraces;
    private String mMsgs;
    private StringBuilder mPhoneInfoSb;
    private LogObj[] mLogFiles;
    private String mType, mDes;
    private String mPhoneInfo;

    private CrashHandler() {

    }

    /**
     * Lazily creates the single instance; init must be called with a Context before any crash
     * occurs.
     */
    public static CrashHandler getInstance() {

        if (INSTANCE == null) {

            INSTANCE = new CrashHandler();
        }

        return INSTANCE;
    }

    public void init(Context mContext) {

        this.mContext = mContext;
        // Saved before replacing it, so that after logging the crash still reaches the previous
        // handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // handleException starts its worker thread and waits until the worker has finished
        // storing the log.
        handleException(ex);
        if (mDefaultHandler != null) {

            mDefaultHandler.uncaughtException(thread, ex);
        } else {

            try {

                // With no previous handler, waits 3 seconds before killing the process; an
                // interruption simply ends the wait early.
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private boolean handleException(final Throwable ex) {

        if (ex != null) {
            // The count is released in the finally block, so await returns even if building or
            // storing the log throws.
            final CountDownLatch stored = new CountDownLatch(1);
            new Thread(new Runnable() {
                public void run() {
                    // Toast needs a Looper on the calling thread; Looper.loop below then lets the
                    // toast be processed and does not return.
                    Looper.prepare();

                    try {
                    mMsgs = ex.getMessage();

                    Toast.makeText(mContext, "错误信息:" + mMsgs, Toast.LENGTH_LONG).show();

                    mStackTraces = ex.getStackTrace();

                    mStackStr = "";

                    // Builds the stack text with one frame per line.
                    for (int i = 0; i < mStackTraces.length; ++i) {

                        mStackStr += (mStackTraces[i].toString() + "\n");

                    }

                    mPhoneInfoSb = new StringBuilder();

                    MobileConfig mc = MobileConfig.getInstance(mContext);

                    // versionCode and pcode both come from getPkgVerCode.
                    mPhoneInfoSb.append("versionCode=" + mc.getPkgVerCode() + ",packageName=small,phone="
                            + mc.getMobileModel() + ",sdk=" + mc.getMobileOsVersion() + ",pcode=" + mc.getPkgVerCode()
                            + ",pname=" + mc.getPkgVerName() + ",height=" + mc.getHeight() + ",width=" + mc.getWidth());
                    mPhoneInfoSb.append("\n");

                    ObjectPools.mDBManager.insertOneLog(mMsgs, mStackStr, mPhoneInfoSb.toString());
                    } finally {
                        stored.countDown();
                    }

                    Looper.loop();
                }
            }).start();

            try {
                stored.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the interrupt status is restored and crash handling
                // continues without the stored log.
                Thread.currentThread().interrupt();
            }
        }

        // Returns true whether or not ex was null.
        return true;
    }

    public void sendPreviousReportsToServer() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                ObjectPools.mDBManager.open();
                Cursor mCur = ObjectPools.mDBManager.getAllUnHandlerLogs();

                if (mCur.moveToFirst()) {

                    // The array is sized to the row count and filled in cursor order; mType, mDes
                    // and mPhoneInfo are reused for each row.
                    mLogFiles = new LogObj[mCur.getCount()];

                    Trace.d(Trace.CRASH_TAG, mCur.getCount() + "logs need upload!");

                    int mIndex = 0;

                    do {

                        mType = mCur.getString(mCur.getColumnIndex("log_error_type"));
                        mDes = mCur.getString(mCur.getColumnIndex("log_error_content"));
                        mPhoneInfo = mCur.getString(mCur.getColumnIndex("log_phone_info"));

                        mLogFiles[mIndex++] = new LogObj(mType, mDes, mPhoneInfo);

                    } while (mCur.moveToNext());

                    // All rows are sent in one upload call.
                    HttpUrlHelper.upload(mContext, UrlPools.mCrashUploadUrl, mLogFiles);
                } else {

                    Trace.d(Trace.CRASH_TAG, "No log upload!");
                }

                if (mCur != null) {

                    mCur.close();
                }

                ObjectPools.mDBManager.close();
            }
        }).start();
    }
}
