/*
 * Global mutable switches; mIsNew selects HttpUrlHelper over HttpUtil for requests.
 */
package com.caltatec.consts;

public class BooleanPools {

    public static boolean mIsNew = false; //切换网络访问方式的标识
    public static boolean isTest = true;
}
