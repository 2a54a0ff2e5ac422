/*
 * Builds and sends an HttpURLConnection for a Request. createNew records the calling task on the
 * request, builds the full URL with getUrlWithPrarm, and picks a multipart upload, a form post or
 * a get on HttpUrlHelper. For uploads, getFileStreams first gathers every file source of the
 * request into one map of streams. The static mGolabListener, set through setGolabListener, is
 * read by HttpUrlHelper for global headers and cookies, so it must be set before a request is
 * created for it to apply.
 */
package com.net.request;

import android.os.AsyncTask;

import com.selnerel.BitmapUtil;
import com.caltatec.login.factory.ParamUtil;
import com.net.exception.GetRecourceExecption;
import com.net.listener.GolabListener;
import com.util.MIUIUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpRequestFactroy {
	/**
	 * Shared by every request; when null, HttpUrlHelper applies no global headers or cookies.
	 */
	public static GolabListener mGolabListener;

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private HttpRequestFactroy() {
	};

	public IHttpRequest newInstance(IHttpRequest httpRequest) {
		return null;
	}

	/**
	 * Returns the connection after HttpUrlHelper has sent it and read the response headers. A POST
	 * with any non-empty path, byte, stream, bitmap, drawable or name-to-path source goes out as
	 * multipart, other POSTs as a form body, and GET without a body. Any other method gives null.
	 */
	public static HttpURLConnection createNew(Request request, AsyncTask task) throws Exception {
		// Held weakly, so a request that outlives its task does not keep the task alive.
		WeakReference<AsyncTask> wrfTask = new WeakReference<AsyncTask>(task);
		request.setAsyncTask(wrfTask);
		HttpURLConnection conn = null;
		if ("POST".equalsIgnoreCase(request.getHttpType().toUpperCase(Locale.getDefault()))) {
			// Each source counts only when it is non-null and non-empty; for example, an empty
			// path array plus one bitmap still takes the multipart branch.
			if ((request.getFileAddr() != null && request.getFileAddr().length > 0)
					|| (request.getFileByte() != null && request.getFileByte().size() > 0)
					|| (request.getFileStream() != null && request.getFileStream().size() > 0)
					|| (request.getImageBitmap() != null && request.getImageBitmap().size() > 0)
					|| (request.getImageDrawable() != null && request.getImageDrawable().size() > 0)
					|| (request.getFileNameAddr() != null && request.getFileNameAddr().size() > 0)) {
				HttpUrlHelper nHttpUrlHelper = new HttpUrlHelper(request);
				conn = nHttpUrlHelper.UploadFile(request.getHttpType().toUpperCase(Locale.getDefault()),
						HttpRequestFactroy.getUrlWithPrarm(request), request.getPostParam(), getFileStreams(request),
						request.getHttpHeader());
			} else {
				HttpUrlHelper nHttpUrlHelper = new HttpUrlHelper(request);
				conn = nHttpUrlHelper.post(request.getHttpType().toUpperCase(Locale.getDefault()),
						HttpRequestFactroy.getUrlWithPrarm(request), request.getPostParam(), request.getHttpHeader());
			}
		} else if ("GET".equalsIgnoreCase(request.getHttpType().toUpperCase(
				Locale.getDefault()))) {
			HttpUrlHelper nHttpUrlHelper = new HttpUrlHelper(request);
			conn = nHttpUrlHelper.get(request.getHttpType().toUpperCase(Locale.getDefault()),
					HttpRequestFactroy.getUrlWithPrarm(request), request.getHttpHeader());
		}
		return conn;
	}

	/**
	 * Replaces the shared listener for all later requests; passing null turns global headers and
	 * cookies off.
	 */
	public static void setGolabListener(GolabListener golabListener) {
		mGolabListener = golabListener;
	}

	/**
	 * Sources are added in this order: given streams, file paths, byte arrays, bitmaps, drawables,
	 * then the name-to-path map. The result is a HashMap, so the upload order in UploadFile
	 * follows its iteration, not this order.
	 */
	public static Map<FileUploadEntity, InputStream> getFileStreams(Request request) throws GetRecourceExecption {
		Map<FileUploadEntity, InputStream> filestream = new HashMap<FileUploadEntity, InputStream>();
		// Tracks only the FileInputStreams opened here, so a failure on a later path closes the
		// files already opened; in-memory streams and caller-supplied streams are not added.
		List<InputStream> opened = new ArrayList<InputStream>();
		// 上送文件流
		if (request.getFileStream() != null && request.getFileStream().size() > 0) {
			filestream.putAll(request.getFileStream());
		}
		// 上送文件,文件路径
		if (request.getFileAddr() != null && request.getFileAddr().length > 0) {
			for (String fileAddr : request.getFileAddr()) {
				try {
					InputStream is = new FileInputStream(fileAddr);
					opened.add(is);
					// The part name is always "file" and the file name keeps the text from the
					// last slash on, so "/sdcard/pic/a.png" gives "/a.png".
					filestream.put(new FileUploadEntity("file", fileAddr.substring(fileAddr.lastIndexOf("/"))), is);
				} catch (Exception e) {
					closeAll(opened);
					throw new GetRecourceExecption(e);
				}
			}
		}
		// 上送文件,文件字节
		if (request.getFileByte() != null && request.getFileByte().size() > 0) {
			for (FileUploadEntity bytekey : request.getFileByte().keySet()) {
				// Byte arrays are wrapped in memory streams; nothing is opened, so nothing goes
				// into opened.
				InputStream is = new ByteArrayInputStream(request.getFileByte().get(bytekey));
				filestream.put(bytekey, is);
			}
		}
		// 上送图片,图片bitmap
		if (request.getImageBitmap() != null && request.getImageBitmap().size() > 0) {
			for (FileUploadEntity bitmapkey : request.getImageBitmap().keySet()) {
				InputStream is = new ByteArrayInputStream(BitmapUtil.bitmap2Bytes(request.getImageBitmap().get(
						bitmapkey)));
				filestream.put(bitmapkey, is);
			}
		}
		// 上送图片,图片drawable
		if (request.getImageDrawable() != null && request.getImageDrawable().size() > 0) {
			for (FileUploadEntity drawablekey : request.getImageDrawable().keySet()) {
				InputStream is = new ByteArrayInputStream(BitmapUtil.drawable2Bytes(request.getImageDrawable().get(
						drawablekey)));
				filestream.put(drawablekey, is);
			}
		}
		// 上送文件,文件路径Map
		if (request.getFileNameAddr() != null && request.getFileNameAddr().size() > 0) {
			for (FileUploadEntity fileupload : request.getFileNameAddr().keySet()) {
				try {
					InputStream is = new FileInputStream(request.getFileNameAddr().get(fileupload));
					opened.add(is);
					filestream.put(fileupload, is);
				} catch (Exception e) {
					closeAll(opened);
					throw new GetRecourceExecption(e);
				}
			}
		}
		return filestream;
	}

	/**
	 * Closes each stream and ignores a failed close, so the remaining streams are still closed.
	 */
	private static void closeAll(List<InputStream> streams) {
		for (InputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Turns the request's URL parameters, plus _ua and isMiui, into a query string appended to the
	 * URL, in map iteration order; a null parameter map starts empty.
	 */
	private static String getUrlWithPrarm(Request request) {
		Map<String, Object> maps = request.getUrlParam();
		if (maps == null) {
			maps = new HashMap<String, Object>();
		}
		maps.put("_ua", ParamUtil.bornUa(request.getContext(), 0));
		maps.put("isMiui", MIUIUtils.isMIUI());
		String querys = request.getUrl();
		if (querys.contains("?")) {
			querys += "&";
		} else {
			querys += "?";
		}
		Set<String> keySet = maps.keySet();
		for (Object key : keySet) {
			// A null value gives an empty value, so key "t" mapped to null adds "t=".
			querys += (key.toString() + "=" + (maps.get(key) == null ? "" : maps.get(key).toString()) + "&");
		}
		// Drops the trailing '&'; the map always holds at least _ua and isMiui, so there is always
		// one to drop.
		querys = querys.substring(0, querys.length() - 1);
		return querys;
	}
}
