/*
 * Opens HttpURLConnections in three shapes for HttpRequestFactroy: a GET, a form-encoded POST and
 * a multipart upload. Each applies the request's connect timeout (5000 ms when it is 0) and a
 * fixed 15000 ms read timeout. It then adds the global headers and cookies followed by the
 * caller's headers and writes any body. Finally it calls getHeaderFields, which sends the request
 * and reads the response headers. Cookies found in those headers are copied into the WebView
 * CookieManager for the host before the connection is returned.
 */
package com.net.request;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.caltatec.MyApp;
import com.caltatec.login.factory.ParamUtil;
import com.net.exception.HttpConnectionException;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class HttpUrlHelper {
	/**
	 * Connect timeout in milliseconds, used when the request's own timeout is 0.
	 */
	public static final int TIMEOUT_CONNECTION = 5000;
	public static final String CHARSET = "UTF-8";
	/**
	 * Read timeout in milliseconds, applied to every connection whatever the request sets.
	 */
	public static final int TIMEOUT_READ = 15000;
	/**
	 * Used here only for its connect timeout.
	 */
	private Request mRequest;

	public HttpUrlHelper(Request request) {
		this.mRequest = request;
	}

	/**
	 * addRequestProperty adds to any value already set under a key, so these headers are appended
	 * after the global ones rather than replacing them.
	 */
	private void addHeader(HttpURLConnection conn, Map<String, Object> headers) {
		if (headers != null) {
			Set<String> keyset = headers.keySet();
			for (Object key : keyset) {
				conn.addRequestProperty(key.toString(), headers.get(key).toString());
			}
		}
	}

	/**
	 * Builds the form body "k1=v1&k2=v2" and always adds _ua. A pair with an empty key contributes
	 * its value alone, with no '=' or '&' after it. Because _ua is always present, the string is
	 * never empty, so the last-character check below always has a character to read.
	 */
	private String getStringOfPrarm(Map<String, Object> param) {
		if (param == null) {
			param = new HashMap<>();
		}
		param.put("_ua", ParamUtil.bornUa(MyApp.gApp, 0));
		String prarms = "";
		Set<String> keySet = param.keySet();
		for (Object key : keySet) {
			if (!TextUtils.isEmpty(key.toString())) {
				prarms += (key.toString() + "=" + (param.get(key) == null ? "" : param.get(key).toString()) + "&");
			} else {
				prarms += param.get(key).toString();
			}
		}

		// The trailing '&' may be missing when the last pair had an empty key, so it is removed
		// only if present.
		if (prarms.substring(prarms.length() - 1).equalsIgnoreCase("&")) {
			prarms = prarms.substring(0, prarms.length() - 1);
		}
		return prarms;
	}

	/**
	 * Prepares a GET with no body. Any failure is printed, and the connection as far as it got, or
	 * null, is returned instead of being thrown.
	 */
	public HttpURLConnection get(String httptype, String Url, Map<String, Object> header) throws Exception {
		URL url;
		HttpURLConnection mHttpCon = null;
		try {
			url = new URL(Url);
			mHttpCon = (HttpURLConnection) url.openConnection();
			mHttpCon.setRequestMethod(httptype);
			int timeout = mRequest.getTimeout();
			// For example, a request timeout of 0 gives 5000 ms, while 8000 stays 8000.
			timeout = timeout == 0 ? TIMEOUT_CONNECTION : timeout;
			mHttpCon.setConnectTimeout(timeout);
			mHttpCon.setReadTimeout(TIMEOUT_READ);
			mHttpCon.setRequestProperty("Charset", CHARSET);
			// Global headers and cookies go on first, so addHeader can add to them afterwards.
			if (HttpRequestFactroy.mGolabListener != null) {
				HttpRequestFactroy.mGolabListener.setGlobalHeader(mHttpCon);
				HttpRequestFactroy.mGolabListener.setGlobalCookie(mHttpCon);
			}
			addHeader(mHttpCon, header);
			// getHeaderFields connects and reads the response headers, so the request is actually
			// sent here and the caller gets a connection whose response is ready to read.
			saveCookie(mHttpCon.getHeaderFields(), mHttpCon.getURL().getHost());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mHttpCon;
	}

	/**
	 * Sends a form POST; unlike get, a failure is thrown as HttpConnectionException carrying only
	 * the original message.
	 */
	@SuppressWarnings({ "deprecation" })
	public HttpURLConnection post(String httptype, String Url, Map<String, Object> valuemap,
			Map<String, Object> header) throws HttpConnectionException {
		URL url;
		try {
			url = new URL(Url);
			HttpURLConnection mHttpCon = (HttpURLConnection) url.openConnection();
			mHttpCon.setRequestMethod(httptype);
			mHttpCon.setUseCaches(false);
			mHttpCon.setDoOutput(true);
			int timeout = mRequest.getTimeout();
			timeout = timeout == 0 ? TIMEOUT_CONNECTION : timeout;
			mHttpCon.setConnectTimeout(timeout);
			mHttpCon.setReadTimeout(TIMEOUT_READ);
			mHttpCon.setRequestProperty("Charset", CHARSET);
			mHttpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (HttpRequestFactroy.mGolabListener != null) {
				HttpRequestFactroy.mGolabListener.setGlobalHeader(mHttpCon);
				HttpRequestFactroy.mGolabListener.setGlobalCookie(mHttpCon);
			}
			addHeader(mHttpCon, header);
			// Must follow every header setting, because opening the output stream connects and
			// request properties cannot be changed after that.
			OutputStream out = mHttpCon.getOutputStream();
			// The body bytes use the platform default charset.
			out.write(getStringOfPrarm(valuemap).getBytes());
			out.flush();
			// Must come after the body is flushed: reading the header fields completes the request
			// and reads the response.
			saveCookie(mHttpCon.getHeaderFields(), mHttpCon.getURL().getHost());
			return mHttpCon;
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpConnectionException(e.getMessage());
		}
	}

	/**
	 * 上送文件 参数HttpURLConnection
	 */
	@SuppressWarnings("resource")
	public HttpURLConnection UploadFile(String httptype, String actionUrl, Map<String, Object> valuemap,
			Map<FileUploadEntity, InputStream> filestream, Map<String, Object> header) throws HttpConnectionException {
		// Writes a multipart/form-data body: one part per text value, then one part per stream
		// with a Content-Type chosen from the file name, then the closing boundary. Every stream
		// in filestream is read to its end here, so it cannot be sent again.
		try {
			// Written as "--" plus this value before each part and with a trailing "--" at the
			// end; it must not occur inside any part's content.
			String BOUNDARY = "7d4a6d158c9";// 上传分隔符
			String MULTIPART_FORM_DATA = "multipart/form-data";

			URL url = new URL(actionUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(httptype);
			int timeout = mRequest.getTimeout();
			timeout = timeout == 0 ? TIMEOUT_CONNECTION : timeout;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(TIMEOUT_READ);

			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
			if (HttpRequestFactroy.mGolabListener != null) {
				HttpRequestFactroy.mGolabListener.setGlobalHeader(conn);
				HttpRequestFactroy.mGolabListener.setGlobalCookie(conn);
			}
			addHeader(conn, header);
			// 首先组拼文本类型的参数
			StringBuilder sb = new StringBuilder();
			// Each text part is a boundary line, a Content-Disposition naming the key, a blank
			// line, then the value and CRLF; a null value sends an empty part.
			if (valuemap != null) {
				for (Object entry : valuemap.keySet()) {
					sb.append("--");
					sb.append(BOUNDARY);
					sb.append("\r\n");
					String strkey = entry.toString();
					sb.append("Content-Disposition: form-data; name=\"" + strkey + "\"" + "\r\n\r\n");
					String strvalue = valuemap.get(entry) == null ? "" : valuemap.get(entry).toString();
					sb.append(strvalue);
					sb.append("\r\n");
				}
			}
			OutputStream out = conn.getOutputStream();
			DataOutputStream outStream = new DataOutputStream(out);
			// 将客户端的参数传递给服务器
			outStream.write(sb.toString().getBytes());

			// 组拼文件类型的参数
			for (FileUploadEntity inputstrmstrkey : filestream.keySet()) {
				// The part header quotes name and filename from the FileUploadEntity key.
				StringBuilder split = new StringBuilder();
				split.append("--");
				split.append(BOUNDARY);
				split.append("\r\n");
				split.append("Content-Disposition: form-data;" + "name=\"" + inputstrmstrkey.name + "\";filename=\""
						+ inputstrmstrkey.filename + "\"" + "\r\n");
				// The type comes from the text after the last dot. "a.b.png" gives "png". A name
				// with no dot uses the whole name.
				String ext = inputstrmstrkey.filename.substring(inputstrmstrkey.filename.lastIndexOf(".") + 1);
				// Only png, jpeg, jpg and gif, in any case, get an image type: "a.PNG" sends
				// image/png and "doc.pdf" sends application/octet-stream.
				if (ext.equalsIgnoreCase("png")) {
					split.append("Content-Type: image/png" + "\r\n" + "\r\n");
				} else if (ext.equalsIgnoreCase("jpeg")) {
					split.append("Content-Type: image/jpeg" + "\r\n" + "\r\n");
				} else if (ext.equalsIgnoreCase("jpg")) {
					split.append("Content-Type: image/jpeg" + "\r\n" + "\r\n");
				} else if (ext.equalsIgnoreCase("gif")) {
					split.append("Content-Type: image/gif" + "\r\n" + "\r\n");
				} else {
					split.append("Content-Type: " + "application/octet-stream" + "\r\n" + "\r\n");
				}
				outStream.write(split.toString().getBytes());
				byte[] buffer = new byte[1024];
				int len;
				// Copies the stream in chunks of up to 1024 bytes until read returns -1; an empty
				// stream sends an empty part.
				while ((len = filestream.get(inputstrmstrkey).read(buffer, 0, 1024)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.write("\r\n".getBytes());
			}
			/**
			 * 请求结束标志
			 */
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			// The closing boundary ends the multipart body; nothing may be written after it.
			outStream.write(end_data);
			// getHeaderFields sends the written body and reads the response headers.
			saveCookie(conn.getHeaderFields(), conn.getURL().getHost());
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpConnectionException(e.getMessage());
		}
	}

	/**
	 * Stores each value of the cookie and set-cookie headers in the WebView CookieManager under
	 * the host, then syncs. CookieSyncManager.createInstance must run first, because getInstance
	 * throws when no instance exists.
	 */
	private void saveCookie(Map<String, List<String>> headerFields, String hosturl) {
		if (headerFields != null) {
			CookieSyncManager.createInstance(MyApp.gApp);
			CookieManager no = CookieManager.getInstance();
			// Looked up by the exact lowercase keys.
			List<String> cookie = headerFields.get("cookie");// 获取cookie
			List<String> cookiess = headerFields.get("set-cookie");// 获取cookie
			if (cookie != null) {
				for (String st : cookie) {
					no.setCookie(hosturl, st);
				}
			}
			if (cookiess != null) {
				for (String str : cookiess) {
					no.setCookie(hosturl, str);
				}
			}
			CookieSyncManager.getInstance().sync();
		}
	}
}
