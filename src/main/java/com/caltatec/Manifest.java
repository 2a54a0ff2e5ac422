/*
 * Declares the custom permission name strings the app's code can reference when checking or
 * requesting them.
 */
package com.caltatec;

public final class Manifest { 
    public static final class permission { 
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String MIPUSH_RECEIVE="com.caltatec.permission.MIPUSH_RECEIVE";
    }
}
