/*
 * Debug logging helpers: logcat wrappers and a simple timer gated by the static on flag, plus
 * writers that append timestamped lines to text files under mly/other on external storage. Every
 * file writer formats its line through getLogString and ends in writeStringToFile, which makes
 * missing folders, empties a file past 500 KiB and appends only while storage is mounted.
 * socketToFile, gpsToFile and phoneToFile check on; the other file writers, checkValue included,
 * do not.
 */
package com.solnevel.framework.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDebugger {
	public final static String TAG = "LogDebugger";
	/**
	 * Master switch, also read by Trace; false by default, so logcat output and the socket, gps
	 * and phone files stay silent until a caller sets it.
	 */
	public static boolean on = false;
	public static final String FILE_SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mly/other";
	public static final String FILE_CRASH_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mly/crash";

	// 自己检测的时候用来统计时间用
	public static long mStart = 0;
	public static long mEnd = 0;

	/**
	 * Stores the start instant in the shared mStart, so only one interval can be timed at a time;
	 * a second startTime restarts it.
	 */
	public static void startTime() {
		mStart = System.currentTimeMillis();
	}

	/**
	 * Logs mEnd minus mStart through error, so nothing appears unless on is true; start at 1000
	 * and end at 1250 logs Waste Time: 250ms.
	 */
	public static void endTime() {
		mEnd = System.currentTimeMillis();
		error(TAG, "Waste Time: " + (mEnd - mStart) + "ms");
	}

	public static void endTime(String mDes) {
		mEnd = System.currentTimeMillis();
		error(TAG, mDes + " Waste Time: " + (mEnd - mStart));
	}

	public static final File mFileSocketLog = new File(FILE_SDCARD_PATH, "socket.txt");

	public static void socketToFile(String mTag, String msg) {
		if (on) {
			writeStringToFile(mFileSocketLog, getLogString(mTag, msg));
		}
	}

	public static final File mFileGpsLog = new File(FILE_SDCARD_PATH, "gps.txt");

	public static void gpsToFile(String mTag, String msg) {
		if (on) {
			writeStringToFile(mFileGpsLog, getLogString(mTag, msg));
		}
	}

	public static final File mFilePhoneLog = new File(FILE_SDCARD_PATH, "phone.txt");

	public static void phoneToFile(String mTag, String msg) {
		if (on) {
			writeStringToFile(mFilePhoneLog, getLogString(mTag, msg));
		}
	}

	/**
	 * Prefixes the message with the current local time as month-day hours:minutes:seconds, then
	 * the tag and a colon; a new SimpleDateFormat per call means threads never share one
	 * formatter.
	 */
	public static String getLogString(String tag, String msg) {
		StringBuffer sb = new StringBuffer();
		DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss ", Locale.getDefault());
		sb.append(df.format(new Date()));
		sb.append(tag + ": " + msg);
		return sb.toString();
	}

	// 记录错误信息
	public static final File FILE_SERVER_ERROR = new File(FILE_SDCARD_PATH, "error.txt");

	public static void errorToFile(String mTag, String msg) {
		error(FILE_SERVER_ERROR, mTag, msg);
	}

	public static void error(File file, String tag, String msg) {
		writeStringToFile(file, getLogString(tag, msg));
	}

	public static void debug(String tag, String msg) {
		if (on)
			Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (on)
			Log.e(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (on)
			Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		if (on)
			Log.w(tag, msg);
	}

	public static void print(String msg) {
		if (on)
			Log.i(TAG, msg);
	}

	public static void println(String msg) {
		if (on)
			Log.i(TAG, msg);
	}

	public static void exception(String msg) {
		if (on)
			Log.i(TAG, msg);
	}

	public static void exception(Throwable e) {
		if (on)
			e.printStackTrace();
	}

	public static void exception(String msg, Throwable e) {
		if (on)
			e.printStackTrace();
	}

	public static final File FILE_SERVER_ERROR1 = new File(FILE_SDCARD_PATH, "error1.txt");

	public static void debug(File file, String tag, String msg) {
		writeStringToFile(file, getLogString(tag, msg));
	}

	/**
	 * Writes to error.txt, the same file used by errorToFile, infoToFile and warnToFile, and
	 * ignores on.
	 */
	public static void debugToFile(String tag, String msg) {
		debug(FILE_SERVER_ERROR, tag, msg);
	}

	/**
	 * Acts only when value is non-null and empty or whitespace; null or any other value does
	 * nothing. The report goes to error.txt and to showDebugDialog, with the description line
	 * added only for a non-blank message.
	 */
	public static void checkValue(Context ctx, String url, String key, String value, String message) {
		if (value != null && value.trim().equals("")) {
			String tag = "server";
			StringBuffer errors = new StringBuffer();
			errors.append("server response filed  is not valid.\r\n");
			errors.append("request url:" + url + ".\r\n");
			errors.append("field name:" + key + ".\r\n");
			errors.append("field vvalue:" + value + ".\r\n");
			if (message != null && !message.trim().equals("")) {
				errors.append("description:" + message);
			}
			errorToFile(tag, errors.toString());
			showDebugDialog(ctx, tag, errors.toString());
		}
	}

	// 记录请求日志
	public static final File FILE_REQUEST_LOG = new File(FILE_SDCARD_PATH, "request.txt");

	public static void info(File file, String tag, String msg) {
		writeStringToFile(file, getLogString(tag, msg));
	}

	public static void infoToFile(String tag, String msg) {
		info(FILE_SERVER_ERROR, tag, msg);
	}

	public static void infoToFile1(String tag, String msg) {
		info(FILE_SERVER_ERROR1, tag, msg);
	}

	public static void warn(File file, String tag, String msg) {
		writeStringToFile(file, getLogString(tag, msg));
	}

	public static void warnToFile(String tag, String msg) {
		warn(FILE_SERVER_ERROR, tag, msg);
	}

	public static void showDebugDialog(Context ctx, String title, String message) {
	}

	/**
	 * Shared sink for every file writer here; an IOException from creating or resetting the file
	 * is printed and not rethrown.
	 */
	public static void writeStringToFile(File file, String data) {

		try {
			if (!file.exists()) {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				file.createNewFile();
			}
			// Integer division in KiB: 513024 bytes gives 501 and the file is emptied, while
			// 512999 bytes gives 500 and it is kept. The reset happens before the write, so the
			// new line starts the fresh file.
			if (file.length() / 1024 > 500) {
				file.delete();
				file.createNewFile();
			}
			// The append is skipped unless external storage is mounted; the folder and file steps
			// above run without this check.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				FileOutputStream fos = null;
				try {
					data += "\r\n";
					// Append mode keeps earlier entries, and the CRLF added above puts each entry
					// on its own line.
					fos = new FileOutputStream(file, true);
					fos.write(data.getBytes());
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 记录请求超时的接口以及耗时
	public static final File FILE_OVERTIME_REQUEST = new File(FILE_SDCARD_PATH, "overtime_request.txt");

	// 保存推送日志
	public static final File FILE_PUSH = new File(FILE_SDCARD_PATH, "push.txt");
}
