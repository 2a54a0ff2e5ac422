/*
 * Wraps a Volley Request so callers build GET and POST calls the same way through chainable
 * setters for headers, post fields, url fields, a watch and a callback. execute runs the global
 * IReqeustInit hook, notifies the watch, stores the Context weakly and adds the request to the
 * global queue. On delivery the watch hears first, then the global handler may return BREAK, and
 * the user callback runs only while the Context is still reachable. gRequestBuilderInit is shared
 * by every request and must be set before any execute or delivery, or those calls throw
 * NullPointerException.
 */
package com.solnevel.framework.volley.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.IProgress;
import com.solnevel.framework.volley.callback.ICallback;
import com.solnevel.framework.volley.network.watch.IWatch;
import com.solnevel.framework.volley.strateg.DefaultProgressStrateg;
import com.solnevel.framework.volley.strateg.IProgressStrateg;
import com.solnevel.framework.volley.util.FileUploadEntity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对Volley归一化调用，不需要对GET,POST进行处理<BR>
 */
public abstract class BaseRequest<T> extends Request<T> implements IProgress, ICallback<T> {
    /**
     * One process-wide hook object that supplies the queue and pre- and post-processing for all
     * requests.
     */
    static public IReqeustInit gRequestBuilderInit;
    /**
     * Returned as is by getHeaders, so it is never null and an empty map means no extra headers.
     */
    private Map<String, String> mHeaderMap = new HashMap<String, String>();
    /**
     * Stays null until an addPostParam call, so getParams returns null for requests with no post
     * fields.
     */
    private Map<String, String> mPostParam;
    private Map<FileUploadEntity, InputStream> mFileStreamMap;
    private IWatch<T> mWatch;
    private ICallback<T> mCallBack;
    /**
     * Set only in execute; getContext before execute throws NullPointerException, and a collected
     * Context makes delivery skip the user callback.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Null until addUrlParam runs; getUrl rebuilds the query from it on every call.
     */
    private Map<String, String> mUrlParam;
    /**
     * Bit flags read by getProgressStrateg; 0 means no progress tracking.
     */
    private int mWatchType = 0;
    private IProgressStrateg mStrateg;
    /**
     * False by default, so errors reach onHasAnyException unless setAutoHanderException(true)
     * routes them through the global handler first.
     */
    private boolean isAutoHander;
    protected final static String TAG = "BaseRequest";
    /**
     * Enables the url and post dump in execute and the response dump in GsonRequest.
     */
    private boolean isLogAble;
    // Volley keeps its own url and method private and final: these are the ones getUrl/getMethod give.
    private String mUrl;
    private int mMethod = Request.Method.POST;

    public BaseRequest<T> setLogAble(boolean isLogAble) {
        this.isLogAble = isLogAble;
        return this;
    }

    public boolean isLogAble() {
        return isLogAble;
    }

    /**
     * The error listener is null because deliverError is overridden and never forwards to it.
     */
    public BaseRequest(String url) {
        super(Request.Method.POST, url, null);
        mUrl = url;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaderMap;
    }

    public BaseRequest<T> addHeaderParams(String key, String val) {
        mHeaderMap.put(key, val);
        return this;
    }

    @Override
    public void onHasAnyException(VolleyError error) {
        if (mCallBack != null) {
            mCallBack.onHasAnyException(error);
        }
    }

    /**
     * The watch is notified before the Context check, so a progress dialog is dismissed even when
     * the screen is gone. The global handler gets the Context as is and may receive null.
     */
    @Override
    protected void deliverResponse(T response) {
        if (mWatch != null) {
            mWatch.onPostExecuteEnd(response);
        }
        // Returning ICallback.BREAK lets the global handler consume the result, for example a
        // session-expired status, without reaching the caller.
        if (gRequestBuilderInit.handlerGlobalCallback(response, getContext()) == ICallback.BREAK) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        callback(response);

    }

    /**
     * Same order as success, but the global handler is consulted only when auto handling is on;
     * otherwise the error goes straight to the callback.
     */
    @Override
    public void deliverError(VolleyError error) {
        if (mWatch != null) {
            mWatch.onPostExecuteError(error);
        }
        if (isAutoHander && gRequestBuilderInit.autoHandlerException(error) == ICallback.BREAK) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        onHasAnyException(error);

    }

    /**
     * BaseRequest is itself an ICallback, so a subclass can override callback instead of setting
     * one; with neither, the result is dropped.
     */
    @Override
    public void callback(T entity) {
        if (mCallBack != null) {
            mCallBack.callback(entity);
        }

    }

    @Override
    public void postProgress(long progress, long total) {
    }

    /**
     * 自定义进度获取策略
     */
    public BaseRequest<T> setProgressStrateg(IProgressStrateg strateg) {
        this.mStrateg = strateg;
        return this;
    }

    /**
     * Any nonzero type installs DefaultProgressStrateg unless a strategy is already set, so a
     * custom one set earlier is kept.
     */
    public BaseRequest<T> setWatchProgressType(int type) {
        if (mStrateg == null && type != 0) {
            mStrateg = new DefaultProgressStrateg();
        }
        this.mWatchType = type;
        return this;
    }

    @Override
    public int getWatchProgressType() {
        return mWatchType;
    }

    /**
     * Either flag bit returns the same strategy: type 0x11 or 0x10 gives mStrateg, type 0x02 gives
     * null.
     */
    @Override
    public IProgressStrateg getProgressStrateg(int type) {
        if ((type & 1) == 1) {
            return mStrateg;
        } else if ((type & 0x10) == 0x10) {
            return mStrateg;
        }
        return null;
    }

    public Map<FileUploadEntity, InputStream> getFileStreamMap() {
        return mFileStreamMap;
    }

    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParam;
    }

    /**
     * 设置post参数
     *
     * @param value aa=cc&bb=dd
     */
    public BaseRequest<T> addPostParam(String value) {
        if (mPostParam == null) {
            mPostParam = new HashMap<String, String>();
        }
        // "aa=cc&bb=dd" gives {aa=cc, bb=dd}. Pieces without '=' are skipped, and the split is at
        // the first '=', so "a=b=c" gives key "a" and value "b=c". Values are not decoded, and
        // repeated keys overwrite.
        String[] ss = value.split("&");
        for (int i = 0; i < ss.length; i++) {
            int index = ss[i].indexOf("=");
            if (index == -1)
                continue;
            mPostParam.put(ss[i].substring(0, index), ss[i].substring(index + 1));
        }
        return this;
    }

    /**
     * Each value goes through String.valueOf, so a null value is sent as the text "null".
     */
    public BaseRequest<T> addPostParam(HashMap<String, Object> postMap) {
        for (Map.Entry<String, Object> entry : postMap.entrySet()) {
            addPostParam(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public BaseRequest<T> addPostParam(String key, Object val) {
        if (mPostParam == null) {
            mPostParam = new HashMap<String, String>();
        }
        mPostParam.put(key, String.valueOf(val));
        return this;
    }

    public BaseRequest<T> addUrlParam(String key, Object val) {
        if (mUrlParam == null) {
            mUrlParam = new HashMap<String, String>();
        }
        mUrlParam.put(key, String.valueOf(val));
        return this;
    }

    /**
     * 设置Url参数需要自己手动编码参数
     */
    public BaseRequest<T> addUrlParam(HashMap<String, Object> urlMap) {
        for (Map.Entry<String, Object> entry : urlMap.entrySet()) {
            addUrlParam(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * The global hook runs first, so headers or fields it adds are in place before the watch,
     * logging and queue see the request. The Context is stored before queueing so a fast delivery
     * can already read it.
     */
    public BaseRequest<T> execute(Context context) {
        gRequestBuilderInit.handlerRequestBuilderBeforeExecute(this);
        if (mWatch != null) {
            mWatch.onPreExecute();
        }
        mContextRef = new WeakReference<Context>(context);
        gRequestBuilderInit.getRequestQueue().add(this);
        if (isLogAble) {
            Trace.d(TAG, String.format("url is %s \npost is %s", getUrl(), mPostParam));
        }

        return this;
    }

    public Context getContext() {
        return mContextRef.get();
    }

    @Override
    public String getUrl() {
        return mUrl + getStringOfPrarm(mUrlParam);
    }

    /**
     * Overrides Volley so setMethod takes effect, since the method passed to super is fixed at
     * POST.
     */
    public int getMethod() {
        return mMethod;
    }

    public BaseRequest<T> setMethod(int method) {
        mMethod = method;
        return this;
    }

    private String getStringOfPrarm(Map<String, String> params) {
        String prarm = "";
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(mUrl.indexOf('?') != -1 ? '&' : '?');
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
                } else {
                    sb.append(entry.getValue()).append('&');
                }
            }
            if (sb.lastIndexOf("&") == sb.length() - 1) {
                prarm = sb.substring(0, sb.length() - 1);
            } else {
                prarm = sb.toString();
            }
        }
        return prarm;
    }

    /**
     * The watch is called from execute and from both delivery methods; null means no lifecycle
     * hooks.
     */
    public BaseRequest<T> setWatch(IWatch<T> watch) {
        this.mWatch = watch;
        return this;
    }

    public IWatch<T> getWatch() {
        return this.mWatch;
    }

    /**
     * 设置错误后，是否自动处理，默认传递给用户处理(onHasAnyException)
     *
     * @param isAutoHander true自动处理
     */
    public void setAutoHanderException(boolean isAutoHander) {
        this.isAutoHander = isAutoHander;
    }

    public void setCallback(ICallback<T> callback) {
        this.mCallBack = callback;
    }

    /**
     * App-wide hooks set once in gRequestBuilderInit; the two int methods return
     * ICallback.CONTINUE or BREAK.
     */
    public interface IReqeustInit {
        public void handlerRequestBuilderBeforeExecute(BaseRequest<?> request);

        /**
         * 处理请求回来header参数
         */
        public void handlerHeader(Map<String, List<String>> headers, String url);

        /**
         * 全局处理回调，如果返回ICallback.BREAK，则不作后续的回调给用户
         *
         * @return ICallback.CONTINUE 或 ICallback.BREAK
         */
        public int handlerGlobalCallback(Object entity, Context context);

        /**
         * 统一处理exception,如果返回ICallback.BREAK，则不作后续的回调给用户
         *
         * @return ICallback.CONTINUE 或 ICallback.BREAK
         */
        public int autoHandlerException(VolleyError error);

        public RequestQueue getRequestQueue();
    }
}
