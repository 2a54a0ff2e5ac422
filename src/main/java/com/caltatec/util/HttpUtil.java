package com.caltatec.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.consts.StringPools;
import com.caltatec.db.XmlDB;
import com.caltatec.util.encrypt.MD5;
import com.caltatec.util.zip.ZipDownSyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP of the web client (the path taken while BooleanPools.mIsNew is false).
 * <p>
 * Parameter maps: the entries "Cookie" and "User-Agent" are sent as request headers, every other
 * entry as a request parameter (query string for GET, form field for POST and upload); null
 * values are skipped. A request without a "User-Agent" entry is sent with StringPools.mUserAgent.
 * <p>
 * Cookies: the login cookie lives in XmlDB under Common.COOKIE_KEY as "a=1; b=2". Cookies that a
 * response sets are merged into it (by name), into mLocalCookieList, into the running client's
 * mCookie and into the WebView CookieManager for the client's host.
 */
public class HttpUtil {

	private static final String COOKIE_KEY = "Cookie";
	private static final String USER_AGENT_KEY = "User-Agent";
	/** Response header that carries the package versions as "[jsCssVersion x imgVersion]". */
	private static final String ZIP_VERSION_HEADER = "Content-Description";
	private static final String CHARSET = "UTF-8";
	/** Pooled connections per host of the shared HttpClient. */
	private static final int MAX_CONNECTIONS = 8;

	/** Set when the user gave up waiting; a reader that sees it stops and clears it. */
	public static boolean breakFlog = false;

	/** Cookies set by the server during this run, one per name. */
	public static List<Cookie> mLocalCookieList = new ArrayList<Cookie>();

	private static HttpUtil sInstance = null;

	private final Context mContext;
	private DefaultHttpClient mHttpClient;
	/** Versions announced with the last page downloaded by downloadHtml. */
	private final int[] mZipVersions = new int[2];

	private HttpUtil(Context context) {
		mContext = context;
	}

	public static synchronized HttpUtil getHttpUtil(Context context) {
		if (sInstance == null) {
			sInstance = new HttpUtil(context);
		}
		return sInstance;
	}

	// ------------------------------------------------------------------ HttpURLConnection requests

	/**
	 * GET; the open connection when the server answered 200, null otherwise. The caller reads and
	 * disconnects it.
	 */
	public static HttpURLConnection doHttpGetRequest(Map<String, String> params, String url) {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			String fullUrl = url;
			if (query.length() > 0) {
				fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn.setConnectTimeout(Common.CONNECTION_TIME_OUT);
			conn.setReadTimeout(Common.SOCKET_TIME_OUT);
			conn.setRequestMethod("GET");
			addHeaders(conn, params);
			return checkResponse(conn);
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	public static HttpURLConnection doHttpPostRequest(Map<String, String> params, String url) {
		return doHttpPostRequest(params, url, Common.SOCKET_TIME_OUT);
	}

	/**
	 * POST of the parameters as a UTF-8 form; timeout (ms) applies to connecting and to reading.
	 * The open connection when the server answered 200, null otherwise.
	 */
	public static HttpURLConnection doHttpPostRequest(Map<String, String> params, String url,
			int timeout) {
		HttpURLConnection conn = null;
		try {
			byte[] body = encodeParams(params).getBytes(CHARSET);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			addHeaders(conn, params);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return checkResponse(conn);
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	/**
	 * Multipart POST of the parameters and the files. Returns the reply body, or "" when the
	 * upload failed or the server did not answer 200.
	 */
	public static String upload(Context context, String url, Map<String, String> params,
			FormFile[] files) {
		String boundary = "----jjdd" + Long.toHexString(System.currentTimeMillis());
		HttpURLConnection conn = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (isHeader(entry.getKey()) || entry.getValue() == null) {
						continue;
					}
					head.write(("--" + boundary + "\r\n").getBytes(CHARSET));
					head.write(("Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n").getBytes(CHARSET));
					head.write(entry.getValue().getBytes(CHARSET));
					head.write("\r\n".getBytes(CHARSET));
				}
			}
			int count = files == null ? 0 : files.length;
			byte[][] partHeads = new byte[count][];
			long length = head.size();
			boolean lengthKnown = true;
			for (int i = 0; i < count; i++) {
				FormFile file = files[i];
				partHeads[i] = ("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + file.getFieldName()
						+ "\"; filename=\"" + file.getFileName() + "\"\r\n"
						+ "Content-Type: " + file.getContentType() + "\r\n\r\n").getBytes(CHARSET);
				long fileLength = contentLength(resolver, file.getUri());
				if (fileLength < 0) {
					lengthKnown = false;
				}
				length += partHeads[i].length + fileLength + 2;
			}
			byte[] end = ("--" + boundary + "--\r\n").getBytes(CHARSET);
			length += end.length;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Common.CONNECTION_TIME_OUT);
			conn.setReadTimeout(Common.LONG_WAIT_TIME);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			addHeaders(conn, params);
			if (lengthKnown) {
				conn.setFixedLengthStreamingMode(length);
			} else {
				conn.setChunkedStreamingMode(8192);
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			head.writeTo(out);
			for (int i = 0; i < count; i++) {
				out.write(partHeads[i]);
				InputStream in = resolver.openInputStream(files[i].getUri());
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.write("\r\n".getBytes(CHARSET));
			}
			out.write(end);
			out.flush();
			out.close();
			conn = checkResponse(conn);
			if (conn == null) {
				return "";
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(readAll(in), CHARSET);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Saves the stream as dir/name. It is written to dir/random first and renamed when complete,
	 * so a broken download never leaves a partial file under the final name. A leading "/" of
	 * name is ignored. The stream is not closed here.
	 */
	public static boolean downFile(InputStream in, String dir, String name, String random) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String finalName = name.startsWith("/") ? name.substring(1) : name;
		File temp = new File(folder, random);
		File target = new File(folder, finalName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			copy(in, out);
			out.close();
			out = null;
			if (target.exists()) {
				target.delete();
			}
			return temp.renameTo(target);
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * External storage size in MB: [0] total, [1] free. Both 0 when it is not mounted.
	 */
	public static long[] readSystem() {
		long[] res = new long[2];
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return res;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSizeLong();
		res[0] = stat.getBlockCountLong() * blockSize / (1024 * 1024);
		res[1] = stat.getAvailableBlocksLong() * blockSize / (1024 * 1024);
		return res;
	}

	// ------------------------------------------------------------------ image cache

	/** The cached copy of the image at url (cache folder img), or null if there is none. */
	public static Bitmap getBitmapByUrl(String url) {
		File file = imageCacheFile(url);
		if (file == null || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Keeps the image of url in the cache folder img, where getBitmapByUrl finds it. */
	public static boolean saveImage(Bitmap bitmap, String url) {
		File file = imageCacheFile(url);
		if (file == null || bitmap == null) {
			return false;
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(formatOf(url), 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Saves the image into the device's picture gallery (MediaStore). */
	public static boolean saveImage(Bitmap bitmap, String url, Context context) {
		if (bitmap == null) {
			return false;
		}
		String title = url.substring(url.lastIndexOf('/') + 1);
		String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
				title, url);
		return uri != null;
	}

	private static File imageCacheFile(String url) {
		if (Common.mCachePath == null || url == null) {
			return null;
		}
		return new File(Common.mCachePath + "/img", MD5.getMD5Str(url));
	}

	private static Bitmap.CompressFormat formatOf(String url) {
		return url.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
	}

	// ------------------------------------------------------------------ HttpClient requests

	/** The shared client; safe for requests from several threads at once. */
	public synchronized DefaultHttpClient getHttpClientInstance() {
		if (mHttpClient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, Common.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, Common.SOCKET_TIME_OUT);
			// Waiting for a free pooled connection is bounded too, so a reply that a caller
			// left unread cannot block later requests for ever.
			HttpClientParams.setConnectionManagerTimeout(params, Common.CONNECTION_TIME_OUT);
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
			manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
			manager.setMaxTotal(MAX_CONNECTIONS * 2);
			mHttpClient = new DefaultHttpClient(manager, params);
		}
		return mHttpClient;
	}

	/**
	 * Body of the page at url, fetched with the user agent and the stored login cookie; null
	 * when it could not be fetched or the server did not answer 200. The package versions the
	 * reply announces are kept for gerZipVer.
	 */
	public byte[] downloadHtml(String url, String userAgent) {
		HttpGet get = new HttpGet(url);
		if (userAgent != null) {
			get.setHeader(USER_AGENT_KEY, userAgent);
		}
		setDefaultUserAgent(get);
		String cookie = XmlDB.getInstance(mContext).getKeyStringValue(Common.COOKIE_KEY, "");
		if (cookie != null && cookie.length() > 0) {
			get.setHeader(COOKIE_KEY, cookie);
		}
		try {
			HttpContext context = newRequestContext();
			HttpResponse response = getHttpClientInstance().execute(get, context);
			saveCookies(context);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				if (entity != null) {
					EntityUtils.consume(entity);
				}
				return null;
			}
			readZipVersions(response.getFirstHeader(ZIP_VERSION_HEADER));
			return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			e.printStackTrace();
			get.abort();
			return null;
		}
	}

	/**
	 * {jsCssVersion, imgVersion} announced with the last page downloaded. A reply without the
	 * header announces the versions the client already has, so nothing is downloaded again.
	 */
	public int[] gerZipVer() {
		synchronized (mZipVersions) {
			return new int[] { mZipVersions[0], mZipVersions[1] };
		}
	}

	private void readZipVersions(Header header) {
		int jsCss;
		int img;
		String value = header == null ? null : header.getValue();
		int open = value == null ? -1 : value.indexOf('[');
		int x = value == null ? -1 : value.indexOf('x', open + 1);
		int close = value == null ? -1 : value.indexOf(']', x + 1);
		if (open >= 0 && x > open && close > x) {
			try {
				jsCss = Integer.parseInt(value.substring(open + 1, x).trim());
				img = Integer.parseInt(value.substring(x + 1, close).trim());
			} catch (NumberFormatException e) {
				jsCss = storedJsCssVersion();
				img = storedImgVersion();
			}
		} else {
			jsCss = storedJsCssVersion();
			img = storedImgVersion();
		}
		synchronized (mZipVersions) {
			mZipVersions[ZipDownSyncTask.JS_CSS_UPDATE] = jsCss;
			mZipVersions[ZipDownSyncTask.IMG_UPDATE] = img;
		}
	}

	private int storedJsCssVersion() {
		return XmlDB.getInstance(mContext).getKeyIntValue(ZipDownSyncTask.mJsCssKey, -1);
	}

	private int storedImgVersion() {
		return XmlDB.getInstance(mContext).getKeyIntValue(ZipDownSyncTask.mImgKey, 1);
	}

	/** Writes a downloaded page to path, replacing what was there. */
	public boolean savaHtml2LocalPath(byte[] data, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * POST of the map as a UTF-8 form (see the class comment for the header entries). The
	 * response with its unread body when the server answered 200, null otherwise.
	 */
	public HttpResponse doHttpPost(HashMap<String, String> map, String url) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				if (isHeader(entry.getKey())) {
					if (entry.getValue().length() > 0) {
						post.setHeader(entry.getKey(), entry.getValue());
					}
				} else {
					values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
		}
		setDefaultUserAgent(post);
		try {
			post.setEntity(new UrlEncodedFormEntity(values, CHARSET));
			HttpContext context = newRequestContext();
			HttpResponse response = getHttpClientInstance().execute(post, context);
			saveCookies(context);
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				if (response.getEntity() != null) {
					EntityUtils.consume(response.getEntity());
				}
				return null;
			}
			return response;
		} catch (IOException e) {
			e.printStackTrace();
			post.abort();
			return null;
		}
	}

	/** Each request gets its own cookie store, so it holds exactly the cookies its reply set. */
	private static HttpContext newRequestContext() {
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		return context;
	}

	private static void saveCookies(HttpContext context) {
		BasicCookieStore store = (BasicCookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
		reviseCookies(store.getCookies());
	}

	private static void setDefaultUserAgent(HttpRequestBase request) {
		if (request.getFirstHeader(USER_AGENT_KEY) == null) {
			request.setHeader(USER_AGENT_KEY, StringPools.mUserAgent);
		}
	}

	// ------------------------------------------------------------------ shared helpers

	private static boolean isHeader(String key) {
		return COOKIE_KEY.equals(key) || USER_AGENT_KEY.equals(key);
	}

	private static String encodeParams(Map<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (isHeader(entry.getKey()) || entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}

	private static void addHeaders(HttpURLConnection conn, Map<String, String> params) {
		boolean hasUserAgent = false;
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue();
				if (!isHeader(entry.getKey()) || value == null || value.length() == 0) {
					continue;
				}
				conn.setRequestProperty(entry.getKey(), value);
				if (USER_AGENT_KEY.equals(entry.getKey())) {
					hasUserAgent = true;
				}
			}
		}
		if (!hasUserAgent && StringPools.mUserAgent != null && StringPools.mUserAgent.length() > 0) {
			conn.setRequestProperty(USER_AGENT_KEY, StringPools.mUserAgent);
		}
	}

	/** Sends the request, keeps the cookies the reply sets; the connection only for a 200. */
	private static HttpURLConnection checkResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
		if (setCookies == null) {
			setCookies = conn.getHeaderFields().get("set-cookie");
		}
		if (setCookies != null) {
			List<Cookie> cookies = new ArrayList<Cookie>();
			for (String header : setCookies) {
				String pair = header.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq > 0) {
					cookies.add(new BasicClientCookie(pair.substring(0, eq).trim(),
							pair.substring(eq + 1).trim()));
				}
			}
			reviseCookies(cookies);
		}
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		return conn;
	}

	/**
	 * Merges cookies into mLocalCookieList and into the stored login cookie, and hands the result
	 * to the running client and its WebViews.
	 */
	private static synchronized void reviseCookies(List<Cookie> cookies) {
		if (cookies == null || cookies.isEmpty()) {
			return;
		}
		for (Cookie cookie : cookies) {
			boolean replaced = false;
			for (int i = 0; i < mLocalCookieList.size(); i++) {
				if (mLocalCookieList.get(i).getName().equalsIgnoreCase(cookie.getName())) {
					mLocalCookieList.set(i, cookie);
					replaced = true;
					break;
				}
			}
			if (!replaced) {
				mLocalCookieList.add(cookie);
			}
		}
		Context app = JJDDApplication.gAppContext;
		if (app == null) {
			return;
		}
		XmlDB db = XmlDB.getInstance(app);
		LinkedHashMap<String, String> merged = new LinkedHashMap<String, String>();
		String stored = db.getKeyStringValue(Common.COOKIE_KEY, "");
		if (stored != null) {
			for (String piece : stored.split(";")) {
				int eq = piece.indexOf('=');
				if (eq > 0) {
					merged.put(piece.substring(0, eq).trim(), piece.substring(eq + 1).trim());
				}
			}
		}
		for (Cookie cookie : cookies) {
			merged.put(cookie.getName(), cookie.getValue() == null ? "" : cookie.getValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : merged.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		String cookieString = sb.toString();
		db.saveKeyStringValue(Common.COOKIE_KEY, cookieString);

		JJDDClient client = app instanceof JJDDApplication ? ((JJDDApplication) app)
				.getJJDDClient() : null;
		if (client == null) {
			return;
		}
		client.mCookie = cookieString;
		if (client.HOST_URL != null) {
			CookieSyncManager.createInstance(app);
			CookieManager manager = CookieManager.getInstance();
			for (Cookie cookie : cookies) {
				manager.setCookie(client.HOST_URL, cookie.getName() + "="
						+ (cookie.getValue() == null ? "" : cookie.getValue()));
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	private static long contentLength(ContentResolver resolver, Uri uri) {
		if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			File file = new File(uri.getPath());
			return file.isFile() ? file.length() : -1;
		}
		try {
			AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
			if (fd == null) {
				return -1;
			}
			long length = fd.getLength();
			fd.close();
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}
}
