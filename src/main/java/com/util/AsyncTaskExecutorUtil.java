package com.util;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs tasks on the shared thread pool, so several requests proceed in parallel instead of
 * queueing on AsyncTask's serial executor.
 */
public class AsyncTaskExecutorUtil {

    public static void execute(AsyncTask<Object, ?, ?> task, Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            // Before API 11 execute already runs on a pool.
            task.execute(params);
        }
    }
}
