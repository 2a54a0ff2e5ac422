/*
 * Streams a zip file over HTTP into a file under a target directory and returns a status code. The
 * codes are 0 when the whole body arrived or the length is unknown, 1 when stop() ended the copy
 * loop, and 2 on a non-200 reply, a short body or any exception; the js/css variant also returns
 * 10 for a zero-length reply. Each download first calls start() to clear the flags, so stop() from
 * another thread ends the loop between reads. Both methods share the stream fields, which
 * closeStreams closes and nulls in every finally block, so one instance should run one download at
 * a time.
 */
package com.caltatec.util.zip;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *主要实现资源文件的下载
 * 
 **/
public class DownloadHandler {

	private InputStream mInStream;
	/**
	 * Volatile because stop() may be called from another thread while the copy loop reads it
	 * before every read.
	 */
	public volatile boolean mIsStop = false;
	/**
	 * Set true after a complete download and also by stop(), so it does not by itself mean the
	 * file is whole.
	 */
	public boolean isFinish = false;
	private FileOutputStream out;
	private static DownloadHandler instance;
	private int mConnectNum = 0;
	private JJDDClient mClient;

	public DownloadHandler(JJDDClient mJJDDClient) {
		super();
		this.mClient = mJJDDClient;
	}

	/**
	 * Lazily creates one shared handler; after the first call the client argument is ignored.
	 */
	public static DownloadHandler getInstance(JJDDClient mJJDDClient) {
		if (instance == null) {
			instance = new DownloadHandler(mJJDDClient);
		}
		return instance;
	}

	public int downloadImgZip(String mUrl, String mDesDir, int mVer) {
		File mDownFile = null;
	    HttpURLConnection conn = null;
		try {
			start();
			String mFileName = mUrl.substring(mUrl.lastIndexOf("/"));
			URL url;
			url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty(
							"Accept",
							"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data");
			mDownFile = new File(mDesDir + mFileName);
			// Any earlier copy is deleted so the write starts from an empty file.
			if (mDownFile.exists()) {
				mDownFile.delete();
			}
			mDownFile.createNewFile();
			out = new FileOutputStream(mDownFile);
			conn.connect();
			byte[] buffer = new byte[128];
			Common.logD("test", "The image zip  file length is ----->" + conn.getContentLength());
			if (conn.getResponseCode() == 200) {
				Common.logD("test", "Start download img zip!");
				DialogManager.getInstance(mClient).showToast4d("正在为您下载图片资源文件,请稍等");
				int hasDownLoad = 0;
				mInStream = conn.getInputStream();
				int fileLen = conn.getContentLength();
				// Reads at most 128 bytes per pass; the flag is checked before each read, so
				// stop() takes effect after at most one blocking read, bounded by the 10 s read
				// timeout.
				while (!mIsStop) {
					int count = mInStream.read(buffer);
					if (count == -1) {
						break;
					}
					out.write(buffer, 0, count);
					hasDownLoad += count;
					if (Common.SHOW_DOWN_INFO) {
						Common.logD("test","new img file hasDownLoad---------->" + hasDownLoad);
					}
				}
				Common.logD("test","new img file download mIsStop---------->" + mIsStop);
				// A stopped download returns 1 and leaves the partial file on disk; the finally
				// block still closes the streams.
				if (mIsStop) {
					return 1;
				}
				out.flush();
				out.close();
				mInStream.close();
				conn.disconnect();
				// getContentLength gives -1 when the header is absent, which counts as success;
				// with fileLen 5000 and 4872 bytes read the result is 2.
				if (fileLen < 0 || hasDownLoad == fileLen) {
					isFinish = true;
					return 0;
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		} catch (Exception e) {
			Common.logD("test", "connect to download img zip and get error is " + e);
			if (conn != null) {
				conn.disconnect();
			}
			if (mConnectNum<0) {
				mConnectNum++;
				downloadImgZip(mUrl, mDesDir, mVer);
			}
			e.printStackTrace();
			// Timeouts, bad URLs and file errors all end here with code 2.
			return 2;
		}finally{
			// Streams may already be closed on the success path; closeStreams ignores close
			// errors, so closing twice is harmless.
			closeStreams();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// main, js and css 's zip file download;
	public int downLoadJsCssZip(String mUrl, String mDesDir, int mVer) {

		File mDownFile = null;
		HttpURLConnection conn = null;
		try {
			start();
			String mFileName = mUrl.substring(mUrl.lastIndexOf("/"));
			URL url;
			url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			mDownFile = new File(mDesDir + mFileName);
			if (mDownFile.exists()) {
				mDownFile.delete();
			}
			mDownFile.createNewFile();
			out = new FileOutputStream(mDownFile);
			conn.connect();
			byte[] buffer = new byte[128];
			if (conn.getResponseCode() == 200) {
				// A reply declaring zero length returns 10 before reading, leaving the newly
				// created empty file in place.
				if (conn.getContentLength() == 0)
					return 10;
				int hasDownLoad = 0;
				mInStream = conn.getInputStream();
				int fileLen = conn.getContentLength();
				while (!mIsStop) {
					int count = mInStream.read(buffer);
					if (count == -1) {
						break;
					}
					out.write(buffer, 0, count);
					hasDownLoad += count;
				}
				if (mIsStop) {
					return 1;
				}
				out.flush();
				out.close();
				mInStream.close();
				conn.disconnect();
				if (fileLen < 0 || hasDownLoad == fileLen) {
					isFinish = true;
					return 0;
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}finally{
			closeStreams();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Close failures are swallowed, and both fields are nulled so a later call starts with no
	 * stale stream.
	 */
	private void closeStreams() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
		}
		try {
			if (mInStream != null) {
				mInStream.close();
			}
		} catch (Exception e) {
		}
		out = null;
		mInStream = null;
	}

	public void stop() {
		mIsStop = true;
		isFinish = true;

	}

	public void start() {
		mIsStop = false;
		isFinish = false;
	}

}
