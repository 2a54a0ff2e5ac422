package com.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.webkit.WebView;

import com.api.func.AndroidFunctionHelper;
import com.caltatec.AppHost;
import com.caltatec.ScreenManager;
import com.caltatec.web.WebCommon;
import com.obrora.list.PullToRefreshWebView;

/**
 * A web page of the app (WebCommon) opened the way screens open one (ScreenManager.showWeb), and
 * the "android" bridge its page script talks to.
 */
class WebPage {

    static final String PAGE = "http://mapi.app.example/web/page";

    final AppHost host = new AppHost();
    final WebCommon web;
    final WebView view;
    final AndroidFunctionHelper bridge;

    /** Signs uid in (session) and opens the page from a screen of the app. */
    WebPage(String uid) throws Exception {
        AppHost.backend();
        AppHost.session(uid);
        com.util.ActPools.getContextObjects().clear(); // screens of earlier tests (a new process here)
        // A phone with storage, and the app's folders that its start screen (Splash) makes.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.util.UtilFolder.getInstance().createFolder();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManager.showWeb(from, PAGE, null, false);
        web = (WebCommon) host.start(shadowOf(from).getNextStartedActivity());
        view = ((PullToRefreshWebView) web.findViewById(com.caltatec.R.id.mBaseWebView)).getRefreshableView();
        bridge = (AndroidFunctionHelper) shadowOf(view).getJavascriptInterface("android");
        assertNotNull(bridge);
        AppHost.idle(100);
    }

    /** The last script the app ran in the page, decoded (null when none). */
    String lastJs() {
        String u = shadowOf(view).getLastLoadedUrl();
        try {
            return u == null ? null : URLDecoder.decode(u, "UTF-8");
        } catch (Exception e) {
            return u;
        }
    }

    /** Waits (up to about 10 s) for the page to be called back with a script starting with func. */
    String awaitJs(String func) {
        for (int i = 0; i < 100; i++) {
            String js = lastJs();
            if (js != null && js.startsWith("javascript:" + func)) {
                return js;
            }
            AppHost.idle(100);
        }
        throw new AssertionError("no call of " + func + "; last: " + lastJs());
    }

    /** The activity the page started next (started by the test host), or null. */
    Activity next() throws Exception {
        return host.follow(web);
    }
}
