/*
 * Sets up the client's body, header and footer WebViews and drives what they load. init()
 * registers the "client" and "view" JavaScript interfaces, applies scroll bars and WebSettings
 * including the app user agent, sets the client's page-loading properties and focuses the body;
 * mViewJsInterface exists only after init. loadHeaderFooterURL reloads header.html and footer.html
 * from the cache directory after clearing the ready flags that the view interface and WebView
 * clients set, and loadBodyUrl loads a path under HOST_URL with or without the splash image.
 */
package com.caltatec.manager;

import android.webkit.WebSettings;

import com.caltatec.Common;
import com.caltatec.JJDDApplication;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.StringPools;
import com.caltatec.js.ClientJsInterface;
import com.caltatec.js.ViewJsInterface;
import com.caltatec.util.MobileConfig;

/**
 * 
 * @Title:ViewManager.java
 * @Description:HTML加载，定位，跳转管理类
 */

public final class ViewManager {

    private JJDDClient mClient;

    public ViewJsInterface mViewJsInterface;

    public ClientJsInterface mClientJsInterface;

    private MobileConfig mConfig;

    /**
     * 构造函数
     * 
     * @param client
     */
    public ViewManager(JJDDClient client) {
        mClient = client;
    }

    /**
     * 初始化页面视图
     */
    public void init() {
        // 添加各个WEBVIEW中的JS接口。
        addJsInterface();
        // 设置页面WEBVIEW的UA等相关属性
        setViewSettings();
        // 设置代码中定义与页面相关的性质
        setAppViewProperty();
        // Focus goes to the body WebView rather than the header or footer.
        mClient.mBodyWebView.requestFocusFromTouch();
    }

    /**
     * 重置样式加载标识。
     */
    public void resetHeadFootLoadSign() {
        // Each of header and footer has two flags, the page-finished flag from its WebView client
        // and the HTML-ready flag from the view interface; the client's headerFooterReady is
        // cleared with them.
        mViewJsInterface.footerHTMLReady = false;
        mViewJsInterface.headerHTMLReady = false;
        mClient.headerFooterReady = false;
        mClient.footerWebViewClient.pageFinished = false;
        mClient.headerWebViewClient.pageFinished = false;
    }

    /**
     * 加载头部和尾部样式文件。
     */
    public void loadHeaderFooterURL() {
        // 重置加载标识。
        resetHeadFootLoadSign();

        // 如果footer未加载完成。
        if (!(mClient.footerWebViewClient.pageFinished && mViewJsInterface.footerHTMLReady)) {
            // Because resetHeadFootLoadSign has just cleared these flags, both conditions hold and
            // header and footer are always reloaded from Common.mCachePath.
            mClient.mFootWebView
                    .loadUrl("file://"
                            + Common.mCachePath
                            + "/footer.html");
        }

        // 如果header未加载完成。
        if (!(mClient.headerWebViewClient.pageFinished && mViewJsInterface.headerHTMLReady)) {
            mClient.mHeadWebView
                    .loadUrl("file://"
                            + Common.mCachePath
                            + "/header.html");
        }
    }

    /**
     * 根据路径加载主体页面的URL。
     * 
     * @param urlType
     * @param isSpashScreen
     * @param onlyShowLongWaitDialog
     * @param targetUrl
     */
    public void loadBodyUrl(final int urlType, boolean isSpashScreen,
            boolean onlyShowLongWaitDialog, String targetUrl) {
        // The splashscreen property is a drawable resource id, 0 meaning none.
        if (isSpashScreen) {
            // 显示开屏图片。
            mClient.setIntegerProperty("splashscreen",
                    R.drawable.splash);
        } else {
            // 不显示开屏图片。
            mClient.setIntegerProperty("splashscreen", 0);
        }

        // 如果加载的地址为空，加载首页。
        if (null == targetUrl) {
            // A null path becomes empty, so HOST_URL itself is loaded.
            targetUrl = "";
        }

        // urlType and onlyShowLongWaitDialog pass unchanged to the client's loadUrl.
        mClient.loadUrl(mClient.HOST_URL + targetUrl, urlType,
                onlyShowLongWaitDialog);
    }

    /**
     * 对WEBVIEW的属性控制。
     */
    private void setViewSettings() {
        // 主体滚动条设置
        mClient.mBodyWebView.setVerticalScrollBarEnabled(true);
        mClient.mBodyWebView.setVerticalScrollbarOverlay(true);
        mClient.mBodyWebView.setHorizontalScrollBarEnabled(false);
        // All three WebViews get the same settings from setWebViewSetting; only scroll bars
        // differ, the body keeping a vertical bar drawn over its content.
        setWebViewSetting(mClient.mBodyWebView.getSettings(), 1);

        // 隐藏头部滚动条
        mClient.mHeadWebView.setVerticalScrollBarEnabled(false);
        mClient.mHeadWebView.setHorizontalScrollBarEnabled(false);
        setWebViewSetting(mClient.mHeadWebView.getSettings(), 0);

        // 隐藏尾部滚动条
        mClient.mFootWebView.setVerticalScrollBarEnabled(false);
        mClient.mFootWebView.setHorizontalScrollBarEnabled(false);
        setWebViewSetting(mClient.mFootWebView.getSettings(), 2);
    }

    /**
     * 对WEBVIEW的属性的设置。
     * 
     * @param ws
     * @param viewIndex
     * @return
     */
    private int setWebViewSetting(WebSettings ws, int viewIndex) {

        // MobileConfig supplies the package version code and screen size used in the user agent
        // below.
        mConfig = MobileConfig.getInstance(mClient);

        // 设置页面默认支持JS。
        ws.setJavaScriptEnabled(true);
        // 设置WEBVIEW默认不保存密码。
        ws.setSavePassword(false);
        // 设置WEBVIEW默认可保存表单数据。
        ws.setSaveFormData(true);
        // 设置WEBVIEW默认不支持缩放
        ws.setSupportZoom(false);
        // 设置WEBVIEW可保存多个本地化数据。
        ws.setDomStorageEnabled(true);
        // 设置WEBVIEW可保存多个程序缓存数据。
        ws.setAppCacheEnabled(true);
        // 设置WEBVIEW可保存多个数据。
        ws.setDatabaseEnabled(true);
        // 设置WEBVIEW对资源的加载级别。
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // 设置程序的UserAgent。
        StringPools.mUserAgent = ws.getUserAgentString()
                + " "
                + String.format(
                        JJDDApplication.gAppContext
                                .getString(R.string.mUserAgentStr),
                        mConfig.getPkgVerCode(), mConfig.getWidth(),
                        mConfig.getHeight());
        // The user agent is the WebView default plus the mUserAgentStr format filled with version
        // code, width and height; each of the three calls recomputes and overwrites
        // StringPools.mUserAgent.
        ws.setUserAgentString(StringPools.mUserAgent);

        // 设置对文件的读写允许。
        ws.setAllowFileAccess(true);

        // 设置程序缓存路径。
        ws.setAppCachePath(mClient.getString(R.string.CACHE_PATH));

        // 设置最大程序缓存容量。
        ws.setAppCacheMaxSize(1024 * 1024 * 4);

        // 设置程序数据库路径。
        ws.setDatabasePath(mClient.getString(R.string.DB_PATH));

        return 1;
    }

    /**
     * 添加各个WEBVIEW中的JS接口。
     */
    private void addJsInterface() {
        // 添加客户端接口。
        mClientJsInterface = new ClientJsInterface(mClient);
        // "client" is exposed in the body WebView only, while the "view" object below is one
        // instance shared by all three, so its header and footer ready flags are common to them.
        mClient.mBodyWebView.addJavascriptInterface(
                mClientJsInterface,
                "client");

        // 添加视图操作接口。
        mViewJsInterface = new ViewJsInterface(mClient);
        mClient.mBodyWebView.addJavascriptInterface(
                mViewJsInterface,
                "view");
        mClient.mHeadWebView.addJavascriptInterface(
                mViewJsInterface,
                "view");
        mClient.mFootWebView.addJavascriptInterface(
                mViewJsInterface,
                "view");
    }

    /**
     * 设置代码中定义与页面相关的性质
     */
    private void setAppViewProperty() {
        // 设置程序默认用WEBVIEW中加载页面。
        mClient.setBooleanProperty("loadInWebView",
                true);
        // 设置加载提示信息。
        mClient.setStringProperty("loadingDialog",
                mClient.getString(R.string.PLEASE_WAIT));
        // 设置加载URL的超时时间。
        mClient.setIntegerProperty("loadUrlTimeoutValue",
                60000);
        // 设置加载出错时显示的页面。
        mClient.setStringProperty("errorUrl",
                "file:///android_asset/www/error.html");
        // 设置程序加载时保持显示状态。
        mClient.setBooleanProperty("keepRunning", true);
        // 设置加载完页面时，隐藏加载提示信息。
        mClient.setBooleanProperty(
                "hideLoadingDialogOnPageLoad", true);
    }
}
