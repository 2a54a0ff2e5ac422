/*
 * Holds everything for one HTTP call: the URL, a method string that defaults to "POST", form and
 * query parameters, headers, a timeout, file and image payloads, a callback and a fail callback.
 * Callers chain the setters and add methods, most of which return this, and then call
 * execute(Context). execute lets the static global listener adjust the request, stores the
 * context, and hands a RequestTask built on this object to AsyncTaskExecutorUtil. The add methods
 * create their maps on first use, so each getter returns null until something has been set. The
 * payload maps, the file-name map and the task reference are transient, so they come back null
 * after deserialization.
 */
package com.net.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.net.RequestTask;
import com.net.callback.FailCallback;
import com.net.callback.ICallback;
import com.net.listener.RequsetListener;
import com.util.AsyncTaskExecutorUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * setFileStream, setImageBitmap, setImageDrawable, setFileNameAddr, setAsyncTask,
 * setRequsetListener and setTimeout return void, so any of them ends a call chain.
 */
public class Request implements Serializable {

	/**
	 * Pinned so that serialized instances still deserialize after the fields change; changing the
	 * value makes existing serialized forms incompatible.
	 */
	private static final long serialVersionUID = -7950912240279923481L;

	public static final String TAG = "Request";

	public static final String CHARSET = "UTF-8";
	/**
	 * 用“POST”表示http请求时提交参数的方式
	 */
	private String mHttpType = "POST";

	/**
	 * 请求地址
	 */
	private String mUrl;

	/**
	 * 请求参数
	 */
	private Map<String, Object> mPostParam;

	/**
	 * 请求参数location:网络地址的地址
	 */
	private String[] mFileAddr;

	/**
	 * 请求参数byte文件
	 */
	private transient Map<FileUploadEntity, byte[]> mFileByte;

	/**
	 * 请求参数InputStream文件
	 */
	private transient Map<FileUploadEntity, InputStream> mFileStream;

	/**
	 * 请求参数图片文件
	 */
	private transient Map<FileUploadEntity, Bitmap> mImageBitmap;
	/**
	 * 请求参数AsyncTask
	 */
	private transient WeakReference<AsyncTask> mWeakTask;

	/**
	 * 请求参数图片文件
	 */
	private transient Map<FileUploadEntity, Drawable> mImageDrawable;

	/**
	 * 超时设置
	 */
	private int mTimeOut;

	/**
	 * 请求参数名,和上面的请求参数对应 locaiton和InputSteam
	 */
	private transient HashMap<FileUploadEntity, String> mFileNameAddr;

	/**
	 * 访问次数
	 */
	private int mConnectionTimes;

	/**
	 * 重写http的头部信息
	 */
	private Map<String, Object> mHttpHeader;

	/**
	 * 是否重写http的头部信息
	 */
	private boolean mIsOvrrideHeader;

	/**
	 * 地址中加的参数
	 */
	private Map mUrlParam;

	/**
	 * Assigned only by execute, so getContext returns null before the first execute call.
	 */
	private Context mContext;

	/**
	 * 请求回调
	 */
	private ICallback mCallback;

	private FailCallback mFailCallback;

	/**
	 * Stays 0 until execute hands off the task, then becomes 1; nothing in this class resets it,
	 * so a second execute leaves it at 1.
	 */
	public int isSend = 0;

	/**
	 * 请求监听器
	 */
	private RequsetListener mRequsetListener;

	/**
	 * 构造方法
	 */
	public Request() {

	}

	/**
	 * 构造方法
	 *
	 * @param url
	 */
	public Request(String url) {
		mUrl = url;
	}

	public String getHttpType() {
		return mHttpType;
	}

	/**
	 * 设置http请求时发送数据的方式
	 *
	 * @param mHttpType
	 * @return
	 */
	public Request setHttpType(String mHttpType) {
		// Any string is accepted here, null included; until this is called the value is "POST".
		this.mHttpType = mHttpType;
		return this;
	}

	/**
	 * 获取以文件地址上传的文件的参数
	 *
	 * @return
	 */
	public HashMap<FileUploadEntity, String> getmFileNameAddr() {
		// Returns the same field as getFileNameAddr; both hand out the live map itself rather than
		// a copy.
		return mFileNameAddr;
	}

	/**
	 * 获取以byte上传的文件的参数
	 *
	 * @return
	 */
	public Map<FileUploadEntity, byte[]> getmFileByte() {
		// Returns the same field as getFileByte.
		return mFileByte;
	}

	/**
	 * 设置以inputsteam的方式所要上传的文件的参数
	 *
	 * @param mFileStream
	 */
	public void setFileStream(Map<FileUploadEntity, InputStream> mFileStream) {
		// Replaces the whole map, which discards any entries added earlier through addFileStream.
		this.mFileStream = mFileStream;
	}

	/**
	 * 设置以bitmap上传的图片参数
	 *
	 * @param mImageBitmap
	 */
	public void setImageBitmap(Map<FileUploadEntity, Bitmap> mImageBitmap) {
		this.mImageBitmap = mImageBitmap;
	}

	/**
	 * 设置以drawable上传的图片参数
	 *
	 * @param mImageDrawable
	 */
	public void setImageDrawable(Map<FileUploadEntity, Drawable> mImageDrawable) {
		this.mImageDrawable = mImageDrawable;
	}

	/**
	 * 获取以文件地址上传的文件的参数
	 *
	 * @return
	 */
	public HashMap<FileUploadEntity, String> getFileNameAddr() {
		return mFileNameAddr;
	}

	/**
	 * 设置以文件地址上传的文件的参数
	 *
	 * @param mFileNameAddr
	 */
	public void setFileNameAddr(HashMap<FileUploadEntity, String> mFileNameAddr) {
		this.mFileNameAddr = mFileNameAddr;
	}

	/**
	 * 获取连接次数
	 *
	 * @return
	 */
	public int getConnectionTimes() {
		return mConnectionTimes;
	}

	/**
	 * 访问次数增加1
	 *
	 */
	public void addConnectionTimes() {
		// Starts at 0 and only changes here; execute never touches this counter.
		mConnectionTimes = mConnectionTimes + 1;
	}

	/**
	 * 获取url地址
	 *
	 * @return
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 设置url地址
	 *
	 * @param mUrl
	 */
	public Request setUrl(String mUrl) {
		this.mUrl = mUrl;
		return this;
	}

	/**
	 * 获取提交参数
	 *
	 * @return
	 */
	public Map getPostParam() {
		return mPostParam;
	}

	/**
	 * 设置提交参数
	 *
	 * @param mPostParam
	 */
	public Request setPostParam(Map mPostParam) {
		this.mPostParam = mPostParam;
		return this;
	}

	/**
	 * 获得以网络文件地址来指定被上传的文件
	 *
	 * @return
	 */
	public String[] getFileAddr() {
		return mFileAddr;
	}

	/**
	 * 设置以网络文件地址来指定被上传的文件 图片
	 *
	 * @param mFileAddr
	 */
	public Request setFileAddr(String... mFileAddr) {
		this.mFileAddr = mFileAddr;
		return this;
	}

	/**
	 * 获得byte文件
	 *
	 * @return
	 */
	public Map<FileUploadEntity, byte[]> getFileByte() {
		return mFileByte;
	}

	/**
	 * 设置byte文件
	 *
	 * @return
	 */
	public Request setFileByte(Map<String, byte[]> mFileByte) {
		// Rebuilds the String-keyed input into a new map keyed by FileUploadEntity("file", name).
		// For example, {"a.jpg": bytes} becomes one entry under FileUploadEntity("file", "a.jpg").
		// The new map replaces any entries added earlier through addFileByte. A null argument
		// throws NullPointerException at keySet().
		HashMap<FileUploadEntity, byte[]> fileEntity = new HashMap<FileUploadEntity, byte[]>();
		for (String keyset : mFileByte.keySet()) {
			fileEntity.put(new FileUploadEntity("file", keyset), mFileByte.get(keyset));
		}
		this.mFileByte = fileEntity;
		return this;
	}

	/**
	 * 添加byte文件
	 *
	 * @return
	 */
	public Request addFileByte(String filename, byte[] filebyte) {
		// The map is created on the first add, so getFileByte returns null until a file is added
		// or setFileByte is called; the other add methods follow the same pattern.
		if (mFileByte == null) {
			mFileByte = new HashMap<FileUploadEntity, byte[]>();
		}
		// Whether a second file with the same name replaces the first depends on the equals and
		// hashCode of FileUploadEntity.
		mFileByte.put(new FileUploadEntity("file", filename), filebyte);
		return this;
	}

	/**
	 * 获得流文件
	 *
	 * @return
	 */
	public Map<FileUploadEntity, InputStream> getFileStream() {
		return mFileStream;
	}

	/**
	 * 添加流文件
	 *
	 * @return
	 */
	public Request addFileStream(String filename, InputStream filestream) {
		if (mFileStream == null) {
			mFileStream = new HashMap<FileUploadEntity, InputStream>();
		}
		mFileStream.put(new FileUploadEntity("file", filename), filestream);
		return this;
	}

	/**
	 * 获得bitmap类型的图片
	 *
	 * @return
	 */
	public Map<FileUploadEntity, Bitmap> getImageBitmap() {
		return mImageBitmap;
	}

	/**
	 * 添加bitmap类型的图片
	 *
	 * @return
	 */
	public Request addImageBitmap(String name, Bitmap mBitmap) {
		if (mImageBitmap == null) {
			mImageBitmap = new HashMap<FileUploadEntity, Bitmap>();
		}
		mImageBitmap.put(new FileUploadEntity("file", name), mBitmap);
		return this;
	}

	/**
	 * 获得drawable类型的图片
	 *
	 * @return
	 */
	public Map<FileUploadEntity, Drawable> getImageDrawable() {
		return mImageDrawable;
	}

	/**
	 * 添加drawable类型的图片
	 *
	 * @return
	 */
	public Request addImageDrawable(String name, Drawable mDrawable) {
		if (mImageDrawable == null) {
			mImageDrawable = new HashMap<FileUploadEntity, Drawable>();
		}
		mImageDrawable.put(new FileUploadEntity("file", name), mDrawable);
		return this;
	}

	/**
	 * 获取回调
	 *
	 * @return
	 */
	public ICallback getCallback() {
		return mCallback;
	}

	/**
	 * 设置请求后的回调
	 *
	 * @param mCallback
	 */
	public Request setCallback(ICallback mCallback) {
		this.mCallback = mCallback;
		return this;
	}

	/**
	 * 添加post集合
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public Request addPostParam(String key, Object value) {
		// A repeated key overwrites its earlier value, as with any HashMap.
		if (mPostParam == null) {
			mPostParam = new HashMap<String, Object>();
		}
		mPostParam.put(key, value);
		return this;

	}

	/**
	 * 自动填充key和value
	 *
	 * @param postParam
	 * @return
	 */
	public Request addPostParam(String postParam) {
		// Shares its map with addPostParam(key, value), so both forms can be mixed on one request.
		if (mPostParam == null) {
			mPostParam = new HashMap<String, Object>();
		}
		// Splits on '&' and cuts each piece at its first '='. For example, "a=1&b=x=y" gives a→"1"
		// and b→"x=y". Pieces without '=' are skipped. Values are not URL-decoded. Repeated keys
		// overwrite earlier values.
		String[] param = postParam.split("&");
		for (int i = 0; i < param.length; i++) {
			int index = param[i].indexOf("=");
			if (index != -1) {
				mPostParam.put(param[i].substring(0, index), param[i].substring(index + 1));
			}
		}
		return this;
	}

	/**
	 * 获取请求失败后的回调
	 *
	 * @return
	 */
	public FailCallback getFailCallback() {
		return mFailCallback;
	}

	/**
	 * 设置请求失败后的回调
	 *
	 * @param mFailCallback
	 * @return
	 */
	public Request setFailCallback(FailCallback mFailCallback) {
		this.mFailCallback = mFailCallback;
		return this;
	}

	/**
	 * 获取url后面拼接的参数
	 *
	 * @return
	 */
	public Map<String, Object> getUrlParam() {
		// The field is a raw Map, so this return is an unchecked conversion.
		return mUrlParam;
	}

	/**
	 * 设置url后面拼接的字符，常用于get方式
	 *
	 * @param mUrlParam
	 * @return
	 */
	public Request setUrlParam(Map<String, Object> mUrlParam) {
		// Replaces any entries added earlier with addUrlParam.
		this.mUrlParam = mUrlParam;
		return this;
	}

	/**
	 * 设置url后面拼接的字符的设置
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public Request addUrlParam(String key, Object value) {
		if (mUrlParam == null) {
			mUrlParam = new HashMap<String, Object>();
		}
		mUrlParam.put(key, value);
		return this;
	}

	/**
	 * 获取http的头部信息
	 *
	 * @return
	 */
	public Map<String, Object> getHttpHeader() {
		return mHttpHeader;
	}

	/**
	 * 设置http的头部信息
	 *
	 * @param HttpHeader
	 * @return
	 */
	public Request setHttpHeader(Map<String, Object> HttpHeader) {
		this.mHttpHeader = HttpHeader;
		return this;
	}

	/**
	 * 获取是否重写头部设置
	 *
	 * @return
	 */
	public boolean isIsOvrrideHeader() {
		// false unless set; this class only stores the flag and never reads it.
		return mIsOvrrideHeader;
	}

	/**
	 * 设置是否重写头设置
	 *
	 * @param isOvrrideHeader
	 * @return
	 */
	public Request setIsOvrrideHeader(boolean isOvrrideHeader) {
		this.mIsOvrrideHeader = isOvrrideHeader;
		return this;
	}

	/**
	 * 获取AsyncTask
	 *
	 * @return
	 */
	public AsyncTask getAsyncTask() {
		// Throws NullPointerException if setAsyncTask was never called. Because only a weak
		// reference is held, it returns null once the task has been garbage-collected.
		return mWeakTask.get();
	}

	/**
	 * 设置AsyncTask
	 *
	 * @param mWeakTask
	 */
	public void setAsyncTask(WeakReference<AsyncTask> mWeakTask) {
		this.mWeakTask = mWeakTask;
	}

	public RequsetListener getRequsetListener() {
		return mRequsetListener;
	}

	public void setRequsetListener(RequsetListener mRequsetListener) {
		this.mRequsetListener = mRequsetListener;
	}

	public Context getContext() {
		return mContext;
	}


	/**
	 * <p>
	 * 执行方法调用
	 * </p>
	 */
	public void execute(Context context) {
		// Runs the static global listener first, so anything it adds to this request is in place
		// before the task is built.
		if (mRequestListener != null) {
			mRequestListener.getGloableUrlPrarm(this);
		}
		/**
		 * 任务开始
		 */
		this.mContext = context;
		// mContext is assigned just before this line, so getContext already returns it to any code
		// that reads this request through the task.
		RequestTask requestTask = new RequestTask(this);
		AsyncTaskExecutorUtil.execute(requestTask, this);
		isSend = 1;
	}

	/**
	 * 对操作做了回调
	 *
	 */
	public interface GloableRequestListener {
		/**
		 * Called from execute with the request that is about to run; the implementation receives
		 * the live object and can change it in place.
		 */
		void getGloableUrlPrarm(Request request);
	}

	/**
	 * 全局请求监听器
	 */
	static GloableRequestListener mRequestListener;

	/**
	 * 对访问地址的设置
	 *
	 * @param reqListener 这个是对应用程序访问的公共参数做设置,要在请求开始前设置.
	 */
	public static void setGloableRequestListener(GloableRequestListener reqListener) {
		// Static, so one listener applies to every Request; passing null turns the hook off,
		// because execute checks for null.
		mRequestListener = reqListener;
	}

	/**
	 * 设置超时时间
	 *
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		// Stored as given, with 0 as the default; the unit and how 0 is treated are decided by the
		// code that reads getTimeout.
		this.mTimeOut = timeout;
	}

	/**
	 * 获取超时时间
	 *
	 * @return
	 */
	public int getTimeout() {
		return mTimeOut;
	}
}
