/*
 * Thin wrappers over android.util.Log that drop null messages.
 */
package com.caltatec.util.log;

import android.util.Log;

public class Trace {

    public static final String CRASH_TAG = "Crash";
    private static final String TAG = "JJDD_LOG";

    /**
     * Forms without a tag argument log under JJDD_LOG.
     */
    public static void d(String sMessage) {

        d(TAG, sMessage);
    }

    public static void d(String sTag, String sMessage) {

        if (sMessage != null) {

            Log.d(sTag, sMessage);
        }
    }

    /**
     * There is no tagless warning form, so callers must always pass a tag.
     */
    public static void w(String sTag, String sMessage) {

        if (sMessage != null) {

            Log.w(sTag, sMessage);
        }
    }

    public static void e(String sMessage) {

        if (sMessage != null) {

            e(TAG, sMessage);
        }
    }

    public static void e(String sTag, String sMessage) {

        if (sMessage != null) {

            Log.e(sTag, sMessage);
        }
    }
}
