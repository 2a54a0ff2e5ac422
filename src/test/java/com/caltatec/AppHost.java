package com.caltatec;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import backend.Store;

/**
 * Does the host's part for the tests and the start command: runs the backend replacement, starts the
 * manifest's launcher, follows the activities the app starts, and reads what a screen shows.
 */
public class AppHost {

    private static final String HOST = System.getProperty("backend.host", "127.0.0.1");
    private static Backend backend;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /** The backend replacement on port 80 of the address the hosts file names (once per JVM). */
    public static synchronized Backend backend() throws IOException {
        if (backend == null) {
            try {
                backend = new Backend(HOST, 80).start();
            } catch (BindException alreadyRunning) {
                backend = new Backend(HOST, 0);
            }
        }
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A server session for a seeded user, its cookie where the app keeps the login's (as the login
     * page leaves it). Tests of the login itself go through the login page and bridge instead.
     */
    public static void session(String uid) throws IOException {
        String token = backend().store.openSession(backend().store.user(uid));
        android.webkit.CookieManager.getInstance().setCookie("mapi.app.example", Store.SESSION_COOKIE + "=" + token);
    }

    /**
     * Signs in through the UI as a user does: the launcher (through the first-run guide when it
     * shows), Login's phone/mail button, the login page in WebCommon with its form posted, then the
     * reply page's call of the `android` bridge; returns the screen reached (Home).
     */
    public Activity loginToHome(String account, String password) throws Exception {
        Activity login = settle(passGuide(launch()), 1000);
        login.findViewById(R.id.mPhoneMailBtnL).performClick();
        Activity web = follow(login);
        runPageScript(web, submitLoginForm(web, account, password));
        return settle(web, 1500);
    }

    /** On the Splash: waits out its delay; when the guide shows, pages to its end and taps enter. */
    public static Activity passGuide(Activity splash) {
        idle(2000);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) splash.findViewById(R.id.mGuidePager);
        if (pager != null && pager.getVisibility() == View.VISIBLE) {
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            idle(200);
            splash.findViewById(R.id.mEnterNext).performClick();
        }
        return splash;
    }

    /**
     * The WebView's part on the login page WebCommon opened: loads it, fills its form's text field
     * with account and its password field, posts the form to its action with the cookies of the
     * app's cookie store and keeps the reply's cookies there; returns the reply page.
     */
    public static String submitLoginForm(Activity web, String account, String password) throws IOException {
        String url = web.getIntent().getStringExtra("url");
        String page = openedPage(web);
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        if (!form.find()) {
            throw new AssertionError("no form on " + url + ": " + page);
        }
        StringBuilder body = new StringBuilder();
        java.util.regex.Matcher in = java.util.regex.Pattern.compile("<input[^>]*type=\"(\\w+)\"[^>]*name=\"([^\"]*)\"").matcher(page);
        while (in.find()) {
            String v = in.group(1).equals("password") ? password : in.group(1).equals("text") ? account : "";
            body.append(body.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(in.group(2), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(v, "UTF-8"));
        }
        String action = new java.net.URL(new java.net.URL(url), form.group(1)).toString();
        return new String(http(action, body.toString()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The page WebCommon was opened on, loaded as its WebView does (posting the screen's postData, with _ua). */
    public static String openedPage(Activity web) throws IOException {
        String post = com.caltatec.web.factory.WebHelper.bornPostParam(web.getIntent().getStringExtra("postData"));
        String ua = "_ua=" + com.caltatec.login.factory.ParamUtil.bornUa(web, 1);
        return new String(http(web.getIntent().getStringExtra("url"), post == null ? ua : post.contains("_ua") ? post : post + "&" + ua),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A page request as the WebView makes it: the cookie store's cookies go out, Set-Cookie comes back in. */
    private static byte[] http(String url, String form) throws IOException {
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        String cookie = cookies.getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        byte[] out = c.getInputStream().readAllBytes();
        for (java.util.Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                for (String s : h.getValue()) {
                    cookies.setCookie(url, s);
                }
            }
        }
        return out;
    }

    /**
     * Runs the page's script calls of the `android` bridge, android.method('json'), on the object
     * the screen's WebView carries under that name, as the page's JavaScript would; returns how many.
     */
    public static int runPageScript(Activity a, String page) throws Exception {
        android.webkit.WebView view = find(a.getWindow().getDecorView(), android.webkit.WebView.class);
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("android\\.(\\w+)\\('((?:[^'\\\\]|\\\\.)*)'\\)").matcher(page);
        int n = 0;
        while (m.find()) {
            bridge.getClass().getMethod(m.group(1), String.class).invoke(bridge, m.group(2).replace("\\'", "'"));
            n++;
        }
        return n;
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T t = find(((ViewGroup) v).getChildAt(k), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The phone the app is installed on: shared storage mounted, and the permissions the manifest
     * asks for granted (an app targeting SDK 16 gets them all at install).
     */
    public static void device() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String[] asked = app().getPackageManager().getPackageInfo(app().getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            shadowOf(app()).grantPermissions(asked);
        }
    }

    /** Starts the launcher activity the manifest names, as the home screen would. */
    public Activity launch() throws Exception {
        backend();
        device();
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(i);
    }

    /**
     * Starts the activity the intent names, as the system does with launch modes: a running
     * singleTask screen (or a running one asked for with FLAG_ACTIVITY_CLEAR_TOP) has the screens
     * above it closed; it, or a singleTop one on top, gets the intent through onNewIntent; a
     * cleared standard one is closed and started again.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        int mode = app().getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode;
        boolean singleTask = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                || (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        int at = -1;
        int topLive = -1;
        for (int k = 0; k < screens.size(); k++) {
            Activity a = screens.get(k).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                topLive = k;
                if (a.getClass() == c) {
                    at = k;
                }
            }
        }
        if (at >= 0 && (singleTask || clearTop || (singleTop && at == topLive))) {
            for (int k = screens.size() - 1; k > at; k--) {
                close(screens.get(k));
            }
            ActivityController<? extends Activity> running = screens.get(at);
            if (singleTask || singleTop) {
                running.newIntent(i);
                top(running.get());
                return running.get();
            }
            close(running);
        }
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
        screens.add(ac);
        top(ac.get());
        return ac.get();
    }

    /** Finishes a running screen and takes it through pause, stop and destroy. */
    private static void close(ActivityController<? extends Activity> ac) {
        Activity a = ac.get();
        if (a.isDestroyed()) {
            return;
        }
        a.finish();
        ac.pause().stop().destroy();
    }

    /** Reports the activity as its task's top one, as the system does (ActivityManager.getRunningTasks). */
    public static void top(Activity a) {
        android.app.ActivityManager.RunningTaskInfo t = new android.app.ActivityManager.RunningTaskInfo();
        t.topActivity = a.getComponentName();
        t.baseActivity = t.topActivity;
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(t));
    }

    /** Lets time pass on the main looper and background work finish. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + Math.max(millis, 50);
        do {
            runFor(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            runFor(0);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper for ms of its clock, a frame (16 ms) at a time and at most 2000
     * messages a frame: a view that re-posts itself at once until time has passed (the
     * PtrFrameLayout scroller does) would otherwise keep idleFor from ever returning.
     */
    private static void runFor(long ms) {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long left = ms;
        do {
            for (int n = 0; n < 2000 && !main.isIdle(); n++) {
                main.runOneTask();
            }
            long step = Math.min(16, left);
            if (step > 0) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            }
            left -= step;
        } while (left > 0);
    }

    /** The newest screen; starts the activity it asked for, if any, and returns that one. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** Follows started activities until none is started within the time given. */
    public Activity settle(Activity a, long millis) throws Exception {
        Activity cur = a;
        Activity next = follow(cur);
        if (next != null) {
            cur = next;
        }
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // As the system does, a screen asked for starts at once (before replies still on their way).
            idle(50);
            next = follow(cur);
            if (next != null) {
                cur = next;
                end = System.currentTimeMillis() + millis;
            }
        }
        return cur;
    }

    /** The text of every visible TextView (buttons included) of the screen. */
    public static List<String> visibleText(Activity a) {
        List<String> out = new ArrayList<String>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
