package com.caltatec.photo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import com.api.func.AndroidFunctionHelper;
import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.web.WebCommon;
import com.obrora.list.PullToRefreshWebView;

/**
 * One of the app's web pages (WebCommon, opened as screens open one) for a signed-in user, and
 * the "android" bridge its script calls; the media screens are opened from there.
 */
public class AppPage {

    public final WebCommon web;
    public final AndroidFunctionHelper bridge;
    private final WebView view;

    public AppPage(AppHost host, String uid) throws Exception {
        AppHost.backend();
        AppHost.session(uid);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        com.util.UtilFolder.getInstance().createFolder();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManager.showWeb(from, "http://mapi.app.example/web/page", null, false);
        web = (WebCommon) host.start(shadowOf(from).getNextStartedActivity());
        view = ((PullToRefreshWebView) web.findViewById(R.id.mBaseWebView)).getRefreshableView();
        bridge = (AndroidFunctionHelper) shadowOf(view).getJavascriptInterface("android");
        assertNotNull(bridge);
        AppHost.idle(100);
    }

    /** The last script the app ran in the page (decoded), or null. */
    public String lastJs() throws Exception {
        String u = shadowOf(view).getLastLoadedUrl();
        return u == null ? null : URLDecoder.decode(u, "UTF-8");
    }
}
