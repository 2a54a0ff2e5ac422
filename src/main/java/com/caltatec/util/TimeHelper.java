package com.caltatec.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers of the web client's chat panel. (com.util.TimeHelper serves the other
 * generation.)
 */
public class TimeHelper {

	private static final String CHAT_TIME_PATTERN = "yyyy-MM-dd HH:mm";

	/** Now, in milliseconds. */
	public static long getCurrTime() {
		return System.currentTimeMillis();
	}

	/** A message time in milliseconds as local "yyyy-MM-dd HH:mm". */
	public static String updateMilliSecToFormatDateStr(long milliSeconds) {
		SimpleDateFormat format = new SimpleDateFormat(CHAT_TIME_PATTERN, Locale.getDefault());
		return format.format(new Date(milliSeconds));
	}
}
