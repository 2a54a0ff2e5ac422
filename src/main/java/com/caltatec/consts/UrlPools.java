/*
 * Static endpoint strings: a host URL, paths starting with "/" for resource archives and services,
 * logo file names, and a separate voice upload address.
 */
package com.caltatec.consts;

public class UrlPools {

    public static String mHostUrl = "http://mapi.service.example";
    /**
     * Built once when the class loads, so assigning a new mHostUrl later leaves this crash-log
     * address pointing at the old host.
     */
    public static String mCrashUploadUrl = mHostUrl + "/other/log";//站点错误日志收集
    public static String IMG_URL_SNIP = "/v2/jjdd_android_img.zip";//初始化图片
    public static String JS_CSS_URL_SNIP = "/v2/jjdd_android_js_css.zip";//初始化JS,CSS

    public static String MORE_PHOTOS_SNIP = "/home/perfect"; //更多的多图服务
    public static String NEARBY_URL_SNIP = "/nearby/lbs"; //附近的LBS服务
    public static String mFolderPath;

    public static final String MIDDLELOOGO = "android_middle.png";
    public static final String LARGELOGO = "android_large.png";
    public static final String SMALLLOGO = "android_small.png";
    public static final String XLARGELOGO = "android_xlarge.png";

    public static String mVoidUploadUrl = "http://up.service.example/up_voice.php";
}
