/*
 * Static string settings: the project folder name, preference key names and the User-Agent value
 * sent with grade requests.
 */
package com.caltatec.consts;

public class StringPools {

    public static String mProjFolder = "jjdd";
    public static String channelName = "";
    public static String HOST_URL_KEY = "HOST_URL";
    public static String mUserAgent = "";
    public static String mLogEnableKey = "LogEnable";

}
