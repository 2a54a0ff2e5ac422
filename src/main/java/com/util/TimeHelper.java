package com.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Clock readings, date formatting and the relative labels shown in lists ("3分钟前", "明天 18:00").
 * <p>
 * Message times (ctime/mtime) are in microseconds; list times from the server may be seconds,
 * milliseconds or microseconds, which {@link #toMillis(long)} tells apart by magnitude.
 */
public class TimeHelper {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** A dining date may be set at most this many days ahead. */
    public static final int MAX_FUTURE_DAYS = 30;

    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** Now, in milliseconds since the epoch. */
    public static long getCurrTime() {
        return System.currentTimeMillis();
    }

    /**
     * Now, in microseconds since the epoch: the unit of message ctime/mtime (so
     * ItemChatFactory.mTimeInterval 60000000 is one minute). The sub-millisecond digits come from
     * the nano clock, which keeps ids made in the same millisecond apart.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() * 1000L + (System.nanoTime() / 1000L) % 1000L;
    }

    /**
     * Seconds (up to year 5138), milliseconds or microseconds since the epoch, told apart by size,
     * to milliseconds.
     */
    public static long toMillis(long time) {
        long abs = Math.abs(time);
        if (abs < 100000000000L) {
            return time * 1000L;
        } else if (abs < 100000000000000L) {
            return time;
        }
        return time / 1000L;
    }

    private static Calendar startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Whole calendar days from today to the day of millis (0 today, 1 tomorrow, -1 yesterday). */
    private static int dayOffset(long millis) {
        long today = startOfDay(System.currentTimeMillis()).getTimeInMillis();
        long day = startOfDay(millis).getTimeInMillis();
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one.
        return (int) Math.round((day - today) / (double) DAY);
    }

    private static boolean sameYear(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
    }

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * How long ago, for lists: "刚刚", "N分钟前", "N小时前" (today), "昨天 HH:mm", "MM-dd HH:mm" this
     * year, else "yyyy-MM-dd". A time in the future reads as "刚刚".
     */
    public static String getTimeRule1(long time) {
        long millis = toMillis(time);
        long diff = System.currentTimeMillis() - millis;
        int offset = dayOffset(millis);
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        } else if (offset == 0) {
            return (diff / HOUR) + "小时前";
        } else if (offset == -1) {
            return "昨天 " + format(millis, "HH:mm");
        } else if (sameYear(millis)) {
            return format(millis, "MM-dd HH:mm");
        }
        return format(millis, "yyyy-MM-dd");
    }

    /**
     * {@link #getTimeRule1(long)} for a numeric string; a string that is not a number is returned
     * as it is, and null or empty gives "".
     */
    public static String getTimeRule1(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            return getTimeRule1(Long.parseLong(time.trim()));
        } catch (NumberFormatException e) {
            return time;
        }
    }

    /**
     * Chat time rows: "HH:mm" today, "昨天 HH:mm", weekday and time within the last week,
     * "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
     */
    public static String getTimeRule3(long time) {
        long millis = toMillis(time);
        int offset = dayOffset(millis);
        if (offset == 0) {
            return format(millis, "HH:mm");
        } else if (offset == -1) {
            return "昨天 " + format(millis, "HH:mm");
        } else if (offset < -1 && offset > -7) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + format(millis, "HH:mm");
        } else if (sameYear(millis)) {
            return format(millis, "MM-dd HH:mm");
        }
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    public static String convertMilliSeconds2TimeStr(long millis, String pattern) {
        return format(millis, pattern);
    }

    /** Seconds since the epoch of a date string in pattern; 0 when it does not parse. */
    public static long convertTimeStr2Seconds(String date, String pattern) {
        Date d = parse(date, pattern);
        return d == null ? 0 : d.getTime() / 1000L;
    }

    private static Date parse(String date, String pattern) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Label of a date for an event: "今天 HH:mm", "明天 HH:mm", "后天 HH:mm", "昨天 HH:mm",
     * "MM-dd 周X HH:mm" this year, else "yyyy-MM-dd HH:mm". A string that does not parse is
     * returned unchanged.
     */
    public static String getFutureStrOther(String date, String pattern) {
        Date d = parse(date, pattern);
        if (d == null) {
            return date == null ? "" : date;
        }
        long millis = d.getTime();
        String time = format(millis, "HH:mm");
        switch (dayOffset(millis)) {
            case 0:
                return "今天 " + time;
            case 1:
                return "明天 " + time;
            case 2:
                return "后天 " + time;
            case -1:
                return "昨天 " + time;
            default:
                break;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String week = WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        if (sameYear(millis)) {
            return format(millis, "MM-dd") + " " + week + " " + time;
        }
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    /**
     * Checks a chosen date: "0" when it has passed (or does not parse), "1" when it is more than
     * MAX_FUTURE_DAYS days ahead, otherwise its label from getFutureStrOther.
     */
    public static String getFutureStr(String date, String pattern) {
        Date d = parse(date, pattern);
        if (d == null || d.getTime() <= System.currentTimeMillis()) {
            return "0";
        }
        if (dayOffset(d.getTime()) > MAX_FUTURE_DAYS) {
            return "1";
        }
        return getFutureStrOther(date, pattern);
    }

    /**
     * Tomorrow as "yyyy-MM-dd"; with withTime, followed by the current time as " HH:mm".
     */
    public static String getTomorrowStr(boolean withTime) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return format(c.getTimeInMillis(), withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
    }

    /**
     * Whether notifications may make sound now. push_sound_time is a daily window
     * "HH:mm-HH:mm" (or hours "8-22"; "~" and "," also separate), which may run past midnight
     * ("22:00-07:00"); equal ends mean all day. A bare number is a switch: above 0 on. Null,
     * empty or unreadable text means off.
     */
    public static boolean isValidatePushTime(String push_sound_time) {
        if (TextUtils.isEmpty(push_sound_time)) {
            return false;
        }
        String s = push_sound_time.trim();
        String[] parts = s.split("[-~,]");
        if (parts.length == 1) {
            try {
                return Integer.parseInt(s) > 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (parts.length != 2) {
            return false;
        }
        int start = minuteOfDay(parts[0]);
        int end = minuteOfDay(parts[1]);
        if (start < 0 || end < 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (start == end) {
            return true;
        } else if (start < end) {
            return current >= start && current < end;
        }
        return current >= start || current < end;
    }

    /** "H", "HH:mm" or "HH:mm:ss" to minutes after midnight; -1 when unreadable. */
    private static int minuteOfDay(String text) {
        String[] hm = text.trim().split(":");
        try {
            int h = Integer.parseInt(hm[0].trim());
            int m = hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0;
            if (h < 0 || h > 24 || m < 0 || m > 59) {
                return -1;
            }
            return Math.min(h * 60 + m, 24 * 60);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
