package com.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells whether the device runs Xiaomi's MIUI, which has its own push channel.
 */
public class MIUIUtils {

    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    private static int sIsMiui = -1;

    /**
     * 1 on MIUI, 0 elsewhere. Read once from the system properties MIUI sets.
     */
    public static int isMIUI() {
        if (sIsMiui == -1) {
            boolean miui = !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_CODE))
                    || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME))
                    || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_INTERNAL_STORAGE));
            if (!miui && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                miui = !TextUtils.isEmpty(getSystemProperty("ro.product.mod_device"));
            }
            sIsMiui = miui ? 1 : 0;
        }
        return sIsMiui;
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? null : value.toString();
        } catch (Throwable e) {
            return null;
        }
    }
}
