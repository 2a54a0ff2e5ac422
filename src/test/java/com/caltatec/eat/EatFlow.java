package com.caltatec.eat;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.api.func.AndroidFunctionHelper;
import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.DeviceHost;
import com.caltatec.login.factory.ParamUtil;
import com.caltatec.main.Home;
import com.obrora.list.PullToRefreshWebView;

import backend.Store;

/** What the dining tests do as a user would: log in, open the food tab, tap, answer dialogs. */
final class EatFlow {

    static final double LAT = 39.9087, LNG = 116.3975;

    private EatFlow() {
    }

    /** A user's session, and the app's own config call that follows a login (it loads my info). */
    static void login(String uid) throws Exception {
        AppHost.session(uid);
        ParamUtil.getInstance().getConfigParam();
        AppHost.idle(800);
    }

    /** Home on its food tab, as Login opens it, with the device reporting where it is. */
    static Activity foodTab(AppHost host) throws Exception {
        Activity home = host.start(new Intent(AppHost.app(), Home.class).putExtra("To", "food"));
        AppHost.idle(300);
        DeviceHost.report(LAT, LNG);
        AppHost.idle(1500);
        return home;
    }

    /** The screen the last one started, once it has loaded. */
    static Activity next(AppHost host, Activity from) throws Exception {
        Activity a = host.follow(from);
        AppHost.idle(1500);
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle(1200);
    }

    /** Taps a view of the newest dialog. */
    static void clickInDialog(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View v = d.findViewById(id);
        v.performClick();
        AppHost.idle(1500);
    }

    /** Picks an item of the newest list dialog. */
    static void chooseInDialog(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        AppHost.idle(1500);
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        AppHost.idle(1500);
    }

    /** The page's android.refreshDetail, as a gift page calls it when done: the screen under it reloads. */
    static Activity refreshFromPage(AppHost host, Activity page) throws Exception {
        WebView view = ((PullToRefreshWebView) page.findViewById(R.id.mBaseWebView)).getRefreshableView();
        ((AndroidFunctionHelper) shadowOf(view).getJavascriptInterface("android")).refreshDetail("{}");
        return next(host, page);
    }

    /** What a gift page posts when the user picks a gift (the page runs in the app's web view). */
    static void postGiftPage(String path, String uid, String eventId, String gift) throws IOException {
        String token = AppHost.backend().store.openSession(AppHost.backend().store.user(uid));
        HttpURLConnection c = (HttpURLConnection) new URL("http://mapi.app.example" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", Store.SESSION_COOKIE + "=" + token);
        OutputStream os = c.getOutputStream();
        os.write(("event_id=" + eventId + "&num=1&gift=" + URLEncoder.encode(gift, "UTF-8")).getBytes("UTF-8"));
        os.close();
        if (c.getResponseCode() != 200) {
            throw new IOException("gift page answered " + c.getResponseCode());
        }
        c.getInputStream().close();
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static int pubButton() {
        return R.id.mEatPubBtn;
    }

    /** A page's form posted as its WebView posts it: the page's hidden fields, and the choice, with its cookies; the reply page. */
    static String submit(String page, String url, String choice) throws IOException {
        StringBuilder body = new StringBuilder(choice);
        java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
