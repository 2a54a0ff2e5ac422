/*
 * Sends the app's HTTP requests and keeps session cookies in step across several stores. The
 * static methods use HttpURLConnection. Each call adds the WebView cookie for the host and the
 * user agent through addUrlHeader, then passes the response headers to saveCookie, which copies
 * cookies back into the WebView store and reads a version pair into the static versions array. The
 * instance methods use the Apache DefaultHttpClient: doPostForRes posts a form, and
 * reviseCookieString and reviseCookieKeyValue merge the returned cookies into a static list,
 * XmlDB, the client's mCookie field and the WebView store.
 */
package com.caltatec.util.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.consts.ObjectPools;
import com.caltatec.consts.StringPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.db.XmlDB;
import com.caltatec.pojo.LogObj;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpUrlHelper {
	/**
	 * Sent as the Charset request property, and used to URL-encode form bodies in doPostForRes.
	 */
	public static final String CHARSET = "UTF-8";

	/**
	 * Connect and read timeouts in milliseconds for the HttpURLConnection calls here; upload sets
	 * only the connect timeout.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_READ = 15000;

	/**
	 * addUrlHeader sets these header names itself, so getData and postData skip request params
	 * that use these exact keys.
	 */
	private static final String mCookieKey = "Cookie";

	public static final String mUserAgentKey = "User-Agent";

	public static String GET_PARAM = "GET";
	public static String POST_PARAM = "POST";
	/**
	 * Two numbers that parseVerString takes from the Content-Description response header; all
	 * callers share them, and each response carrying that header overwrites them.
	 */
	public static int[] versions = new int[2];

	/**
	 * Flag for reviseCookieString: 1 once a net cookie has replaced a local cookie of the same
	 * name, otherwise 0, which means the cookie is appended.
	 */
	private static int mIndex = 0;

	private HashMap<String, String> mList;

	/**
	 * Cookies merged from doPostForRes responses; the list is static, so all helper instances
	 * share and extend one list.
	 */
	public static List<Cookie> mLocalCookieList = new ArrayList<Cookie>();

	/**
	 * getHttpClient creates this lazily, and later doPostForRes calls on the same instance reuse
	 * it.
	 */
	public DefaultHttpClient mHttpClient;

	/**
	 * Client whose XmlDB store and mCookie field reviseCookieKeyValue updates.
	 */
	private JJDDClient mClient;

	/**
	 * Reads the WebView cookie string stored for the host URL; the result is null when no cookie
	 * is stored.
	 */
	public static String getLastestCookie() {
		CookieSyncManager.createInstance(JJDDApplication.gAppContext);
		CookieManager cookieManager = CookieManager.getInstance();

		return cookieManager.getCookie(UrlPools.mHostUrl);
	}

	/**
	 * Sets the Cookie header, only when a cookie exists, and the app user agent. This must run
	 * before the connection sends, because request properties cannot be added once it is
	 * connected.
	 */
	public static void addUrlHeader(HttpURLConnection conn) {
		mCookie = getLastestCookie();
		if (mCookie != null) {
			conn.addRequestProperty(mCookieKey, mCookie);
		}
		conn.addRequestProperty(mUserAgentKey, StringPools.mUserAgent);
	}

	// 进入链接
	public static HttpURLConnection getData(Request request)
			throws HttpException {
		// Sends a GET and returns the open connection for the caller to read, or null when the
		// status is not 200. Any failure, such as a malformed URL or an I/O error, becomes an
		// HttpException carrying the original message.
		try {
			URL url = new URL(request.getRequestUrl());

			HttpURLConnection mHttpCon = (HttpURLConnection) url
					.openConnection();
			mHttpCon.setConnectTimeout(TIMEOUT_CONNECTION);
			mHttpCon.setReadTimeout(TIMEOUT_READ);

			mHttpCon.setRequestMethod(GET_PARAM);
			mHttpCon.setRequestProperty("Charset", CHARSET);

			// add custom params to get method
			Map<String, String> mMaps = request.getRequestParam();
			// Request params are sent as request headers, not in the query string; a null or empty
			// map adds nothing.
			if (mMaps != null && mMaps.size() > 0) {
				Iterator<Entry<String, String>> iter = mMaps.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Entry<String, String> entry = iter.next();
					if (entry.getKey().equals(mCookieKey)
							|| entry.getKey().equals(mUserAgentKey)) {
						continue;
					}
					mHttpCon.addRequestProperty(entry.getKey().toString(), entry
							.getValue().toString());
				}
			}
			addUrlHeader(mHttpCon);
			// Reading the header fields sends the request, so every header must already be set;
			// saveCookie then stores the returned cookies and any version header.
			saveCookie(mHttpCon.getHeaderFields());

			// A non-200 reply is disconnected and reported as null instead of as an exception.
			if (mHttpCon.getResponseCode() != 200) {
				mHttpCon.disconnect();
				mHttpCon = null;
			}

			return mHttpCon;
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		}

	}

	/**
	 * Reads the whole response body into memory in 1024-byte chunks; if reading fails, it prints
	 * the trace and returns null.
	 */
	public static byte[] convertConToBytes(HttpURLConnection mHttpCon) {
		byte[] data = null;
		try {
			InputStream in = mHttpCon.getInputStream();

			InputStream bin = new BufferedInputStream(in);
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			while (true) {
				int len = bin.read(buffer);
				if (len == -1) {
					break;
				}
				outSteam.write(buffer, 0, len);
			}
			outSteam.flush();
			data = outSteam.toByteArray();

			outSteam.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// 提交请求
	public static HttpURLConnection postData(Request request)
			throws HttpException {
		// Separator between the multipart parts; it must match the boundary named in the
		// Content-Type header below.
		String BOUNDARY = "---------7d4a6d158c9"; // 数据分隔线
		try {
			String MULTIPART_FORM_DATA = "multipart/form-data";
			URL url = new URL(request.getRequestUrl());
			HttpURLConnection mHttpCon = (HttpURLConnection) url
					.openConnection();

			mHttpCon.setRequestMethod(POST_PARAM);
			mHttpCon.setUseCaches(true);
			mHttpCon.setDoOutput(true); // 设置输出流
			mHttpCon.setDoInput(true); // 设置输入流

			mHttpCon.setConnectTimeout(TIMEOUT_CONNECTION);
			mHttpCon.setReadTimeout(TIMEOUT_READ);

			mHttpCon.setRequestProperty("Charset", CHARSET); // 设置编码
			mHttpCon.setRequestProperty("Connection", "Keep-Alive");
			mHttpCon.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			// Headers must be set before getOutputStream, because that call opens the connection.
			addUrlHeader(mHttpCon);

			StringBuilder sb = new StringBuilder();
			DataOutputStream outStream = new DataOutputStream(mHttpCon
					.getOutputStream());

			// Each param becomes one part. For {a=1} the body is --B, CRLF, Content-Disposition:
			// form-data; name="a", two CRLFs, 1, CRLF, then the closing --B-- and CRLF, where B is
			// the boundary. The text is encoded with the platform default charset.
			if (request.getRequestParam() != null
					&& request.getRequestParam().size() != 0) {
				for (Entry<String, String> entry : request.getRequestParam()
						.entrySet()) {
					if (entry.getKey().equals(mCookieKey)
							|| entry.getKey().equals(mUserAgentKey)) {
						continue;
					}
					sb.append("--");
					sb.append(BOUNDARY);
					sb.append("\r\n");
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n");
					sb.append(entry.getValue());
					sb.append("\r\n");
				}
				outStream.write(sb.toString().getBytes());
			}

			// 最后要以"--"为结尾
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			// The closing boundary is written even when there are no params, so an empty form
			// still ends as well-formed multipart.
			outStream.write(end_data); // 直接写入最后行

			outStream.flush();

			// Headers are read only after the body is flushed, because reading them completes the
			// request.
			saveCookie(mHttpCon.getHeaderFields());

			// On a non-200 status the stream is closed and null is returned; on 200 the connection
			// stays open for the caller to read.
			if (mHttpCon.getResponseCode() != 200) {
				outStream.close();
				mHttpCon.disconnect();
				mHttpCon = null;
			}

			return mHttpCon;
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		}
	}

	public HttpUrlHelper(JJDDClient mClient) {
		this.mClient = mClient;
	}

	/**
	 * Builds a new helper for the given client on every call, so instance state such as
	 * mHttpClient is not carried from one result to the next.
	 */
	public static HttpUrlHelper getHttpHelper(JJDDClient mClient) {
		HttpUrlHelper mHttpUtil = null;

		if (mHttpUtil == null) {
			mHttpUtil = new HttpUrlHelper(mClient);
		}

		return mHttpUtil;
	}

	/**
	 * Builds the Apache client once per helper, with 10-second connect and socket timeouts and
	 * TCP_NODELAY on.
	 */
	public DefaultHttpClient getHttpClient() {
		if (mHttpClient == null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			mHttpClient = new DefaultHttpClient(httpParameters);
		}
		return mHttpClient;
	}

	/**
	 * Merges response cookies into the static list by case-insensitive name. A replaced cookie
	 * keeps its old position and new names are appended; the cookie string is then rebuilt from
	 * the whole list. Example: local [a=1] and net [A=2, b=3] give [A=2, b=3] and the string "A=2;
	 * b=3; ".
	 */
	public void reviseCookieString(List<Cookie> mNetCookies) {
		for (int i = 0; i < mNetCookies.size(); i++) {
			mIndex = 0;
			String mKey = mNetCookies.get(i).getName();
			for (int j = 0; j < mLocalCookieList.size(); j++) {
				if (mKey.equalsIgnoreCase(mLocalCookieList.get(j).getName())) {
					mLocalCookieList.remove(j);
					mLocalCookieList.add(j, mNetCookies.get(i));
					mIndex = 1;
					break;
				}
			}
			if (mIndex == 0) {
				mLocalCookieList.add(mNetCookies.get(i));
			}
		}
		// The string is rebuilt from scratch on each call, so it reflects the full merged list,
		// including cookies from earlier responses.
		mCookieValue = "";
		for (int i = 0; i < mLocalCookieList.size(); i++) {
			mCookieValue += mLocalCookieList.get(i).getName() + "="
					+ mLocalCookieList.get(i).getValue() + "; ";
		}

		reviseCookieKeyValue(mCookieValue);
	}

	/**
	 * mCookie holds the last WebView cookie read by addUrlHeader or isCookieExisted; mCookieValue
	 * holds the last string built by reviseCookieString.
	 */
	private static String mCookie, mCookieValue = "";

	/**
	 * Merges a "k=v; " cookie string into the one saved in XmlDB under Common.COOKIE_KEY, with new
	 * values winning on equal keys. It then writes the result to XmlDB, to the client's mCookie
	 * field and to the WebView store for the host.
	 */
	public void reviseCookieKeyValue(String mNewCookie) {
		mList = new HashMap<String, String>();

		String mOldCookie = XmlDB.getInstance(mClient).getKeyStringValue(
				Common.COOKIE_KEY, "");

		if (!"".equalsIgnoreCase(mOldCookie)) {
			// Spaces are removed before splitting, so "a=1; b=2; " yields a=1 and b=2; split drops
			// the empty piece after the last ';'.
			String[] mArrays = mOldCookie.replace(" ", "").split(";");

			for (int i = 0; i < mArrays.length; i++) {
				// A limit of 2 splits only at the first '=', so "t=x=y" keeps key t and value x=y.
				String[] mSingleKey = mArrays[i].split("=", 2);
				mList.put(mSingleKey[0], mSingleKey[1]);
			}

		}

		// New cookies are put after the stored ones, so an equal key overwrites the old value;
		// keys match case-sensitively here.
		if (!"".equalsIgnoreCase(mNewCookie)) {
			String[] mValue = mNewCookie.replace(" ", "").split(";");

			for (int i = 0; i < mValue.length; i++) {
				String[] mSingleKey = mValue[i].split("=", 2);
				mList.put(mSingleKey[0], mSingleKey[1]);
			}
		}

		// The rebuilt string follows HashMap iteration order, not the order in which cookies
		// arrived.
		Iterator<String> keyIter = mList.keySet().iterator();

		StringBuffer mBuffer = new StringBuffer();

		while (keyIter.hasNext()) {
			String key = keyIter.next();

			mBuffer.append(key).append("=").append(mList.get(key)).append("; ");
		}

		XmlDB.getInstance(mClient).saveKeyStringValue(Common.COOKIE_KEY,
				mBuffer.toString());

		mClient.mCookie = mBuffer.toString();

		CookieSyncManager.createInstance(JJDDApplication.gAppContext);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setCookie(UrlPools.mHostUrl, mBuffer.toString());

		CookieSyncManager.getInstance().sync();
	}

	// 实现HTTP POST请求方式
	public HttpResponse doPostForRes(HashMap<String, String> map, String url) {
		// Posts the map as a URL-encoded form through the Apache client and returns the response,
		// or null if encoding or the request fails.
		HttpPost mHttpPost = new HttpPost(url);
		// The Cookie header comes from the WebView store, not from the client's own cookie store.
		mHttpPost.setHeader(mCookieKey, getLastestCookie());
		mHttpPost.setHeader(mUserAgentKey, StringPools.mUserAgent);

		ArrayList<NameValuePair> mValues = new ArrayList<NameValuePair>(map
				.size());

		if (map != null && map.size() > 0) {
			Iterator<?> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, String> entry = (Entry<String, String>) iter
						.next();
				mValues.add(new BasicNameValuePair(entry.getKey().toString(),
						entry.getValue().toString()));
			}
		}

		mHttpClient = getHttpClient();
		// Clearing the store first means the cookies read after execute are only those set during
		// this request.
		mHttpClient.getCookieStore().clear();

		try {
			mHttpPost.setEntity(new UrlEncodedFormEntity(mValues, CHARSET));

			try {
				HttpResponse response = mHttpClient.execute(mHttpPost);

				List<Cookie> mCookies = mHttpClient.getCookieStore()
						.getCookies();

				// Save cookies

				reviseCookieString(mCookies);

				return response;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		return null;
	}

	// download to a file with http get method, returns the file path bytes
	public static byte[] get4Big(Request request, String FileUri)
			throws HttpException {
		// Streams a GET response into the file at FileUri and returns the path's bytes, not the
		// content. Any failure becomes an HttpException, and finally closes the file and
		// disconnects on every path.
		HttpURLConnection mHttpCon = null;
		OutputStream outSteam = null;
		try {
			URL url = new URL(request.getRequestUrl());

			mHttpCon = (HttpURLConnection) url.openConnection();
			mHttpCon.setRequestMethod("GET");
			mHttpCon.setConnectTimeout(TIMEOUT_CONNECTION);
			mHttpCon.setReadTimeout(TIMEOUT_READ);
			mHttpCon.setRequestProperty("Charset", CHARSET);
			addUrlHeader(mHttpCon);
			// Reading the headers here sends the request, after addUrlHeader has set the cookie
			// and user agent.
			saveCookie(mHttpCon.getHeaderFields());

			InputStream in = mHttpCon.getInputStream();

			InputStream bin = new BufferedInputStream(in);
			int lastDegree = 0;
			// FileOutputStream creates or truncates the file before any data arrives.
			outSteam = new FileOutputStream(FileUri);
			byte[] buffer = new byte[1024];
			int count = mHttpCon.getContentLength();
			int sumLength = 0;
			while (true) {
				int len = bin.read(buffer);
				if (len == -1) {
					break;
				}

				sumLength += len;
				int degree = sumLength * 100 / count;
				if (degree - lastDegree >= 1) {
					lastDegree = degree;
				}

				outSteam.write(buffer, 0, len);
			}

			outSteam.close();
			in.close();

			return FileUri.getBytes();
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		} finally {
			if (outSteam != null) {
				try {
					outSteam.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mHttpCon != null) {
				mHttpCon.disconnect();
			}
		}
	}

	// upload bug or obtain msg
	public static void upload(Context c, String path, LogObj[] mLogs) {
		// Posts the logs as multipart form data to path and, on the expected reply, updates each
		// sent log in the local database. Failures are only printed; nothing is thrown.
		HttpURLConnection mHttpCon = null;
		InputStream input = null;
		DataOutputStream outStream = null;
		try {
			String BOUNDARY = "---------7d4a6d158c9";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			URL url = new URL(path);
			mHttpCon = (HttpURLConnection) url.openConnection();
			mHttpCon.setConnectTimeout(TIMEOUT_CONNECTION);
			mHttpCon.setDoInput(true);
			mHttpCon.setDoOutput(true);
			mHttpCon.setUseCaches(true);
			mHttpCon.setRequestMethod("POST");
			mHttpCon.setRequestProperty("Connection", "Keep-Alive");

			mHttpCon.setRequestProperty("Charset", CHARSET);
			mHttpCon.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			addUrlHeader(mHttpCon);
			outStream = new DataOutputStream(mHttpCon.getOutputStream());

			StringBuilder split = new StringBuilder();
			// Each log adds three parts, named mLogType, mLogDes and mLogPhone; a null or empty
			// array sends only the closing boundary.
			if (mLogs != null && mLogs.length != 0) {
				for (LogObj formFile : mLogs) {
					// only this log's fields are written on each pass
					split.setLength(0);

					split.append("--");
					split.append(BOUNDARY);
					split.append("\r\n");

					split.append("Content-Disposition: form-data; name=\"mLogType\"\r\n\r\n");
					split.append(formFile.getType());
					split.append("\r\n");
					split.append("--");
					split.append(BOUNDARY);
					split.append("\r\n");

					split.append("Content-Disposition: form-data; name=\"mLogDes\"\r\n\r\n");
					split.append(formFile.getDes());
					split.append("\r\n");
					split.append("--");
					split.append(BOUNDARY);
					split.append("\r\n");

					split.append("Content-Disposition: form-data; name=\"mLogPhone\"\r\n\r\n");
					split.append(formFile.getPhoneInfo());
					split.append("\r\n");

					outStream.write(split.toString().getBytes());
				}
			}

			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			outStream.write(end_data);

			outStream.flush();

			// Getting the input stream completes the request and waits for the reply.
			input = mHttpCon.getInputStream();

			StringBuilder response = new StringBuilder();

			// Reads one byte at a time and casts each to char, so the reply is treated as
			// single-byte text.
			while (true) {
				int i = input.read();
				if (i == -1) {
					break;
				}
				response.append((char) i);
			}

			// Only a reply of exactly "10" leads to updateOneLog, which receives each log's type,
			// description and phone info.
			if (response.toString().equals("10")) {
				for (LogObj mLog : mLogs) {
					ObjectPools.mDBManager.updateOneLog(mLog.getType(),
							mLog.getDes(), mLog.getPhoneInfo());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (mHttpCon != null) {
					mHttpCon.disconnect();
					mHttpCon = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
				if (outStream != null) {
					outStream.close();
					outStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// 储存cookie
	private static void saveCookie(Map<String, List<String>> map) {
		// Copies the "cookie" and "set-cookie" header values into the WebView store for the host,
		// then reads a version pair from Content-Description; a null map does nothing.
		if (map != null) {
			CookieSyncManager.createInstance(JJDDApplication.gAppContext);
			CookieManager cookieManager = CookieManager.getInstance();

			List<String> cookieList = map.get("cookie");

			List<String> setCookieList = map.get("set-cookie");

			if (cookieList != null) {
				for (String cookieString : cookieList) {
					cookieManager.setCookie(UrlPools.mHostUrl, cookieString);
				}
			}

			if (setCookieList != null) {
				for (String setCookieString : setCookieList) {
					cookieManager.setCookie(UrlPools.mHostUrl,
							setCookieString);
				}
			}

			CookieSyncManager.getInstance().sync();

			// Only the first value is parsed, and only when it is non-null and non-empty;
			// otherwise versions keeps its previous numbers.
			List<String> mVers = map.get("Content-Description");

			if (mVers != null && mVers.size() > 0 && mVers.get(0) != null
					&& !"".equals(mVers.get(0))) {
				parseVerString(mVers.get(0));
			}
		}
	}

	/**
	 * Takes the digits between '[' and the first 'x', and between that 'x' and ']'; for example,
	 * "[3x12]" sets versions to {3, 12}. It returns the shared static array itself.
	 */
	public static int[] parseVerString(String tempStringversions) {
		versions[0] = Integer.valueOf(tempStringversions.substring(tempStringversions.indexOf('[') + 1,
				tempStringversions.indexOf('x')));
		versions[1] = Integer.valueOf(tempStringversions.substring(	tempStringversions.indexOf('x') + 1,
				tempStringversions.indexOf(']')));

		return versions;
	}

	// 判断网络连接端是否存在Cookie
	public static boolean isCookieExisted() {
		// The cookie read below is also stored in mCookie; true means some cookie is stored for
		// the host URL.
		CookieSyncManager.createInstance(JJDDApplication.gAppContext);
		CookieManager cookieManager = CookieManager.getInstance();

		mCookie = cookieManager.getCookie(UrlPools.mHostUrl);

		if (mCookie == null) {
			return false;
		} else {
			return true;
		}
	}

	// 清空cookie
	public static void removeAllCookie() {
		CookieSyncManager.createInstance(JJDDApplication.gAppContext);
		CookieManager cookieManager = CookieManager.getInstance();

		// Removes every WebView cookie, not only the host's; sync then persists the removal.
		cookieManager.removeAllCookie();

		CookieSyncManager.getInstance().sync();
	}
}
