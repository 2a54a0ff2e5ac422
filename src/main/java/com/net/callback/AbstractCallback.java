/*
 * Reads an HTTP response into a stream chosen by the subclass and converts it. execute(conn, req)
 * keeps a weak reference to the request, and execute(conn) first offers the connection to an
 * optional ConnectionHandler. handleStream then copies the body into getOutputStream(), and
 * bindData2BackType builds the result. The weak request reference lets handleStream report
 * progress to the request's task and lets handError show diagnostics; both do nothing once the
 * request is gone.
 */
package com.net.callback;

import android.os.AsyncTask;

import com.caltatec.R;
import com.net.exception.BindDataException;
import com.net.exception.GetOutputStreamException;
import com.net.exception.TryReconnectionException;
import com.net.request.Request;
import com.net.request.TaskInterface;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * 需要在流转换完毕后获取的数据请覆盖该类；默认为执行流的读取操作，在常见的Callback中默认继承该类，也可根据实际情况，直接继承这个类，实现更底层的操作
 * <p>
 * T 为数据实体类
 */
public abstract class AbstractCallback<T> implements ICallback<T> {

    /**
     * 网络链接前置处理接口
     */
    protected ConnectionHandler mHandler;

    /**
     * 数据绑定的类型
     */
    protected Class mBackType;

    protected WeakReference<Request> mWeakRwquest;

    private int mCurrentSize;

    protected int mTotalDataSize;

    /**
     * 获取输出流
     * 
     * @return
     * @throws GetOutputStreamException
     */
    public abstract OutputStream getOutputStream()
	    throws GetOutputStreamException;

    protected boolean handleStream(HttpURLConnection conn,
	    OutputStream outputStream) throws GetOutputStreamException {
	InputStream inputStream = null;
	// -100 marks that no response code was read. Only a -1 actually returned by getResponseCode,
	// meaning no valid HTTP response, triggers TryReconnectionException in the catch below.
	int code = -100;
	try {
	    code = conn.getResponseCode();
	    inputStream = conn.getInputStream();
	    
	    // A size set beforehand is kept. Otherwise Content-Length is used, which is -1 when the
	    // header is absent.
	    if(mTotalDataSize ==0){
	    	mTotalDataSize = conn.getContentLength();
	    }
	    
	    
	    if (inputStream == null) {
		throw new GetOutputStreamException("inputStream is : "
			+ inputStream);
	    }

	    if (code == -1) {
		throw new TryReconnectionException(
			"responseCode return -1 ,let's try again ");
	    }

	    BufferedInputStream bin = new BufferedInputStream(inputStream);
	    byte[] b = new byte[1024];
	    int len;
	    int tempLen = 0;

	    while ((len = bin.read(b, tempLen, 1024)) != -1) {
		outputStream.write(b, 0, len);
		Request request = mWeakRwquest != null ? mWeakRwquest.get() : null;
		if (request != null) {
		    AsyncTask task = request.getAsyncTask();
		    if (task instanceof TaskInterface) {
			// Progress is cumulative: after reads of 1024 and 700 bytes the task receives 1724
			// against the total.
			mCurrentSize += len;
			((TaskInterface) task).updataProgress(mCurrentSize,
				mTotalDataSize);
		    }
		}
	    }

	    outputStream.flush();
	    outputStream.close();
	    bin.close();

	    return true;

	} catch (IOException e) {
	    if (code == -1) {
		throw new TryReconnectionException(
			"responseCode return -1 ,let's try again ");
	    }
	    // Other read failures become GetOutputStreamException, and the streams are closed in
	    // finally either way.
	    throw new GetOutputStreamException(e);
	} finally {
	    try {
		if (outputStream != null) {
		    outputStream.close();
		}
	    } catch (IOException ignored) {
	    }
	    try {
		if (inputStream != null) {
		    inputStream.close();
		}
	    } catch (IOException ignored) {
	    }
	}

    }

    /**
     * 数据绑定
     */
    public T bindData2BackType() throws BindDataException {
        return null;
    }

    /**
     * 处理流，搞定数据
     */
    public T execute(HttpURLConnection conn) throws GetOutputStreamException,
	    BindDataException {

	boolean continueCallback = false;
	if (getHandler() != null) {
	    continueCallback = getHandler().handler(conn);
	}

	// A handler returning true has taken over the connection, so nothing is read and the result is
	// null.
	if (continueCallback) {
	    return null;
	}

	if (!handleStream(conn, getOutputStream())) {
	    return null;
	} else {
	    return bindData2BackType();
	}
    }

    public T execute(HttpURLConnection conn, Request req)
	    throws GetOutputStreamException, BindDataException{
    	mWeakRwquest = new WeakReference<Request>(req);
    	return execute(conn);
    }

    @Override
    public void onHasAnyException(Throwable e) {

    }

    /**
     * 设置数据绑定的类型
     */
    @SuppressWarnings("unchecked")
    public AbstractCallback<T> setBackType(Class backType) {
	this.mBackType = backType;
	return this;
    }

    /**
     * 获取对网络链接的前置处理接口
     * 
     * @return
     */
    public ConnectionHandler getHandler() {
	return mHandler;
    }

    /**
     * 设置在HTTP链接前调用的处理接口
     * 
     * @param handler
     */
    public void setHandler(ConnectionHandler handler) {
	this.mHandler = handler;
    }

    public int handError(Throwable x) {
    	if(mWeakRwquest != null){
    		Request request = mWeakRwquest.get();
    		if(request != null){
    			LogDebugger.showDebugDialog(request.getContext(), "exception",x.getMessage());
    			 LogDebugger.exception("", x);
    			 if(x instanceof BindDataException){
    				 Trace.showShortToast(R.string.server_json_error);
    			 }
    		}
    	}
	// Returning 0 lets RequestTask go on to the retry and fail handlers; a subclass returning 1
	// would stop them.
	return 0;
    }

}
