/*
 * Runs one Request on an AsyncTask. doInBackground notifies the shared static task listener, opens
 * the connection through HttpRequestFactroy and lets the request's callback read and convert the
 * response, returning either that result or the caught exception. onPostExecute tells the two
 * apart with instanceof. Failures go through the callback's handError, then the retry check, then
 * the fail handlers; successes go through the optional global handler and then the callback. The
 * request listener, when set, is told of each stage, and progress from the reading thread reaches
 * it on the UI thread through publishProgress.
 */
package com.net;

import android.os.AsyncTask;

import com.net.callback.AbstractCallback;
import com.net.exception.TryReconnectionException;
import com.net.listener.TaskListener;
import com.net.request.HttpRequestFactroy;
import com.net.request.Request;
import com.net.request.TaskInterface;
import com.util.AsyncTaskExecutorUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * 适配AsyncTask
 */
public class RequestTask extends AsyncTask<Object, Integer, Object> implements TaskInterface {

    /**
     * 每次下载最大链接数限制
     */
    private static final int MAX_CONNECTION_TIMES = 2;
    private static final long MAXTIME = 1000;
    /**
     * 任务运行监听
     */
    private static TaskListener mTaskListener;

    public static void setTaskListener(TaskListener taskListener) {
        mTaskListener = taskListener;
    }

    public static TaskListener getTaskListener() {
        return mTaskListener;
    }

    /**
     * 请求实体
     */
    Request mRequest;

    public RequestTask(Request request) {
        mRequest = request;
    }

    @Override
    protected void onPreExecute() {
        if (mRequest.getRequsetListener() != null)
            mRequest.getRequsetListener().onPreExecute();

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mRequest.getRequsetListener() != null)
            mRequest.getRequsetListener().onProgressUpdate(values[0], values[1]);

        super.onProgressUpdate(values);
    }

    /**
     * Called on the background thread by AbstractCallback.handleStream. The values arrive in
     * onProgressUpdate as values[0], the current bytes, and values[1], the total bytes.
     */
    @Override
    public void updataProgress(Integer currentLength, Integer totleLength) {
        publishProgress(currentLength, totleLength);

    }

    @Override
    protected Object doInBackground(Object... params) {

        Object object = null;

        try {
            if (mTaskListener != null) {
                mTaskListener.onTaskRun(new WeakReference<AsyncTask>(this), 
                        mRequest.getContext());
            }
            if (mRequest.getRequsetListener() != null)
                mRequest.getRequsetListener().onBeforeBackground(mRequest);

            HttpURLConnection conn;
            conn = HttpRequestFactroy.createNew(mRequest, this);
            if(mRequest.getCallback() != null){
            	object = mRequest.getCallback().execute(conn,mRequest);
            }
            if (mRequest.getRequsetListener() != null)
                mRequest.getRequsetListener().onAfterBackground(object);
        } catch (Exception e) {
            // Returning the exception as the result lets onPostExecute route it on the UI thread.
            // onAfterBackground is skipped when anything above throws.
            object = e;
            e.printStackTrace();
        }
        return object;
    }

    @Override
    protected void onPostExecute(Object result) {

        if (result instanceof Exception) {
            //各个回调，是通用的，则直接处理，不用传递给具体任务
            if (mRequest.getCallback() != null) {
            	// A return of 1 ends handling at once, so neither the fail handlers nor
            	// onPostExecuteEnd run. The callback must be an AbstractCallback or the cast
            	// throws.
            	if (((AbstractCallback<?>) mRequest.getCallback()).handError((Exception) result) == 1) {
                    return;
                }
            }
            
            if (result instanceof TryReconnectionException) {
                // Retries with a new task on the same request while its count is below
                // MAX_CONNECTION_TIMES (2), skipping this task's callbacks. The last failure is
                // reported like any other.
                if (mRequest.getConnectionTimes() < MAX_CONNECTION_TIMES) {
                    mRequest.addConnectionTimes();
                    RequestTask task = new RequestTask(mRequest);
                    AsyncTaskExecutorUtil.execute(task, mRequest);
                    cancel(true);
                    return;
                }
            }
            
            if(mRequest.getFailCallback() != null)
            	mRequest.getFailCallback().onHasAnyException((Throwable) result);
            
            if(mRequest.getCallback() != null)
            	mRequest.getCallback().onHasAnyException((Throwable) result);
            
        } else {
            if (HttpRequestFactroy.mGolabListener != null
                    && HttpRequestFactroy.mGolabListener.getGlobalCallbackHandle() != null) {
                int status = HttpRequestFactroy.mGolabListener.getGlobalCallbackHandle()
                        .handleBeforeCallback(result,
                        mRequest.getContext());
                // Status 1 means the global handler consumed the result, so the callback and
                // onPostExecuteEnd are skipped.
                if (status == 1) {
                    return;
                }
            }
            if (mRequest.getCallback() != null) {
                mRequest.getCallback().callback(result);
            }
        }
        
        // Reached for successes and for reported failures, but not when a handler stopped
        // processing or a retry was started.
        if (mRequest.getRequsetListener() != null) {
            mRequest.getRequsetListener().onPostExecuteEnd(result);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mRequest.getRequsetListener() != null) {
            mRequest.getRequsetListener().onCancle();
        }
    }

}
