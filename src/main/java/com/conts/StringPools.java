package com.conts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * String constants of the native client: intent keys, broadcast actions, request parameter names,
 * and the shared chat database.
 */
public class StringPools {

    /** Broadcast sent when a dining event's sincere value changes (EatDetailEdit sends it). */
    public static final String SincereValueRefreshAction = "SincereValueRefresh";

    /** Intent action that opens the camera for a photo. */
    public static final String mCaptureStr = MediaStore.ACTION_IMAGE_CAPTURE;

    /** Chat database, opened by ParamInit at start-up. */
    public static DBManager mDBManager;

    /** Intent extra naming where a page was opened from; IntentHome puts mWebValue under it. */
    public static final String mFromKey = "mFrom";
    /** Value of mFromKey for pages opened from a web page. */
    public static final String mWebValue = "web";

    /** Last chat sync time: XmlDB key and the chat list's URL parameter (menu/index's last_sync_mtime). */
    public static final String mSyncMtimeKey = "last_sync_mtime";
    /** Chat list URL parameter: mtime of the last row shown ("0" for the first page). */
    public static final String mTimeKey = "mtime";

    /** Manifest meta-data naming the distribution channel. */
    private static final String mChannelMetaKey = "UMENG_CHANNEL";
    /** Channel reported when the manifest names none. */
    private static final String mDefaultChannel = "default";

    private static String sChannel;

    /**
     * The distribution channel, read once from the manifest meta-data mChannelMetaKey.
     */
    public static String getChannel(Context context) {
        if (sChannel == null) {
            String channel = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                if (meta != null && meta.get(mChannelMetaKey) != null) {
                    channel = String.valueOf(meta.get(mChannelMetaKey));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sChannel = TextUtils.isEmpty(channel) ? mDefaultChannel : channel;
        }
        return sChannel;
    }

    /**
     * Appends the pairs of params to url as a query string, values URL-encoded:
     * ("http://h/event/detail", {"event_id":"3"}) gives "http://h/event/detail?event_id=3".
     */
    public static String reviseUrl(String url, JSONObject params) {
        if (url == null || params == null || params.length() == 0) {
            return url;
        }
        StringBuilder b = new StringBuilder(url);
        char sep = url.indexOf('?') == -1 ? '?' : '&';
        if (url.endsWith("?") || url.endsWith("&")) {
            sep = 0;
        }
        Iterator<?> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            String value;
            try {
                value = params.isNull(key) ? "" : params.get(key).toString();
            } catch (JSONException e) {
                value = "";
            }
            if (sep != 0) {
                b.append(sep);
            }
            sep = '&';
            b.append(key).append('=');
            try {
                b.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                b.append(value);
            }
        }
        return b.toString();
    }
}
