package com.util;

/**
 * Time labels for chat rows.
 */
public class UtilTime {

    /**
     * Label of a message time (mtime, microseconds; seconds and milliseconds are also accepted),
     * e.g. "14:05", "昨天 09:30", "周二 18:00" or "03-12 18:00".
     */
    public static String getTimeRule3(long mtime) {
        return TimeHelper.getTimeRule3(mtime);
    }
}
