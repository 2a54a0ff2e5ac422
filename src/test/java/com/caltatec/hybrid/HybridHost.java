package com.caltatec.hybrid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltatec.AppHost;
import com.caltatec.JJDDClient;
import com.caltatec.SelectHostActivity;
import com.caltatec.pushsocket.PushService;

import backend.Backend;

/**
 * The host's part for the web client's tests. Robolectric's WebView neither loads pages nor runs
 * their script: when the client loads a page into one of its WebViews this finishes the load (the
 * WebViewClient's onPageFinished) and runs the page's start-up script (&lt;script id="boot"&gt;)
 * against the bridges the client attached, as the page's JavaScript would. Services the client
 * starts are run, and binding to PushService reaches the running one.
 */
final class HybridHost {

    static final String WIFI_BSSID = "5c:63:bf:20:01:01";
    static final String BRIDGES = "client|view|audio|validate|socket|jjddLBS";

    final AppHost host = new AppHost();
    ServiceController<PushService> push;
    /** The last start of PushService the host carried out. */
    Intent started;
    private final Map<WebView, String> finished = new HashMap<WebView, String>();
    private final Map<WebView, String> lastScript = new HashMap<WebView, String>();
    /** The javascript: URLs the client loaded (its calls into the pages), as settle saw them. */
    final List<String> scripts = new ArrayList<String>();

    /** The app's singletons of the web client start afresh, as in a new process; storage is mounted. */
    HybridHost() throws Exception {
        for (String c : new String[] { "com.caltatec.db.XmlDB:sInstance", "com.caltatec.db.DBManager:sInstance",
                "com.caltatec.util.NetworkHelper:sInstance", "com.caltatec.util.MobileConfig:sInstance",
                "com.caltatec.util.HttpUtil:sInstance", "com.caltatec.util.zip.DownloadHandler:instance",
                "com.caltatec.manager.DialogManager:mDialog", "com.caltatec.msg.view.ImageToast:instance",
                "com.caltatec.util.encrypt.DESCoder:sKey", "com.caltatec.Common:mCachePath" }) {
            String[] p = c.split(":");
            Field f = Class.forName(p[0]).getDeclaredField(p[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        com.caltatec.util.HttpUtil.mLocalCookieList.clear();
        AppHost.backend();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone is on the wifi network whose access point the site's location service knows.
        shadowOf((android.net.wifi.WifiManager) AppHost.app().getSystemService(android.content.Context.WIFI_SERVICE))
                .setConnectionInfo(new android.net.wifi.WifiInfo.Builder().setBssid(WIFI_BSSID)
                        .setSsid("home".getBytes(StandardCharsets.UTF_8)).build());
        service();
    }

    static Backend backend() throws Exception {
        return AppHost.backend();
    }

    /** The requests the site logged for the path (exactly), oldest first. */
    static List<com.google.gson.JsonObject> requests(String path) throws Exception {
        List<com.google.gson.JsonObject> out = new ArrayList<com.google.gson.JsonObject>();
        for (com.google.gson.JsonElement e : backend().store.list("hybrid_log")) {
            if (e.getAsJsonObject().get("path").getAsString().equals(path)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** A request to the site as another user's client makes it (its own session), the reply's text. */
    static String as(String uid, String path, String form) throws Exception {
        backend.Store store = backend().store;
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://mapi.app.example" + path).openConnection();
        c.setRequestProperty("Cookie", backend.Store.SESSION_COOKIE + "=" + store.openSession(store.user(uid)));
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** SelectHostActivity, its button pressed: the client it starts, its start page shown. */
    JJDDClient open(int button) throws Exception {
        Activity select = host.start(new Intent(AppHost.app(), SelectHostActivity.class));
        select.findViewById(button).performClick();
        final JJDDClient c = (JJDDClient) host.follow(select);
        settle(c, 12000, () -> shown(c.mBodyWebView) != null || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        return c;
    }

    /** Lets the client run for the time given, doing the host's part (see the class comment). */
    void settle(JJDDClient c, long millis) throws Exception {
        settle(c, millis, () -> false);
    }

    /** Lets the client run until done holds (at most 10 s); fails the test if it never does. */
    void until(JJDDClient c, java.util.function.BooleanSupplier done) throws Exception {
        org.junit.Assert.assertTrue("timed out", settle(c, 10000, done));
    }

    /** How many requests the site logged for the path. */
    static int count(String path) {
        try {
            return requests(path).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the client run until done holds (then a little longer for what follows from it) or the
     * time is up; true if done held. The app's background work shares one queue (AsyncTask's), so
     * how long a step takes varies.
     */
    boolean settle(JJDDClient c, long millis, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        do {
            step(main, c);
            if (done.getAsBoolean()) {
                end = Math.min(end, System.currentTimeMillis() + 300);
                while (System.currentTimeMillis() < end) {
                    step(main, c);
                }
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** 100 ms of the main looper, one task at a time, so each page load and each call into a page is seen. */
    private void step(org.robolectric.shadows.ShadowLooper main, JJDDClient c) throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
        for (int pass = 0; pass < 2; pass++) {
            while (!main.isIdle()) {
                main.runOneTask();
                look(c);
            }
            look(c);
            Thread.sleep(20);
        }
        runServices();
    }

    private void look(JJDDClient c) throws Exception {
        if (c != null && c.mBodyWebView != null) {
            for (WebView v : new WebView[] { c.mHeadWebView, c.mFootWebView, c.mBodyWebView }) {
                finish(v);
            }
        }
    }

    private void finish(WebView v) throws Exception {
        String url = shadowOf(v).getLastLoadedUrl();
        if (url != null && url.startsWith("javascript:") && !url.equals(lastScript.get(v))) {
            lastScript.put(v, url);
            scripts.add(url);
        }
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        // Taken once; as on a device, a later load of the same URL (a reload) finishes again.
        Field last = org.robolectric.shadows.ShadowWebView.class.getDeclaredField("lastUrl");
        last.setAccessible(true);
        last.set(shadowOf(v), null);
        finished.put(v, url);
        WebViewClient client = shadowOf(v).getWebViewClient();
        if (client != null) {
            client.onPageStarted(v, url, null);
            client.onPageFinished(v, url);
        }
        String page = page(url);
        if (page != null) {
            run(v, page, "boot");
        }
    }

    /** The text of a file:// page (the cache copy a URL was loaded from), or null. */
    static String page(String url) throws Exception {
        if (url != null && url.startsWith("file:///android_asset/")) {
            try (java.io.InputStream in = AppHost.app().getAssets().open(url.substring("file:///android_asset/".length()))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (url == null || !url.startsWith("file://")) {
            return null;
        }
        String path = url.substring("file://".length());
        int q = path.indexOf('?');
        File f = new File(q < 0 ? path : path.substring(0, q));
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The page (not script) last loaded into the view. */
    String shown(WebView v) {
        return finished.get(v);
    }

    /** The page the body shows now. */
    String body(JJDDClient c) throws Exception {
        return page(shown(c.mBodyWebView));
    }

    /** Whether the page the body shows holds the text. */
    boolean bodyHas(JJDDClient c, String text) {
        try {
            String body = body(c);
            return body != null && body.contains(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the PushService the app started (or binds to), as the system does. */
    void runServices() {
        Intent i;
        while ((i = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            // Robolectric lists the binding's intent too (no extras): binding needs no start.
            if (!i.getComponent().getClassName().equals(PushService.class.getName()) || i.getExtras() == null) {
                continue;
            }
            started = i;
            service().withIntent(i).startCommand(0, 1);
        }
    }

    ServiceController<PushService> service() {
        if (push == null) {
            push = Robolectric.buildService(PushService.class).create();
            shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                    new ComponentName(AppHost.app(), PushService.class), push.get().onBind(new Intent()));
        }
        return push;
    }

    /**
     * Stops the push service's workers (their threads outlive onDestroy) and puts back the site's
     * seeded collections a test may have changed.
     */
    void close() throws Exception {
        com.google.gson.JsonObject seed = Backend.seed("seed-hybrid.json");
        for (String k : new String[] { "hybrid_packages", "hybrid_push_orders", "hybrid_notices", "hybrid_photos" }) {
            backend().store.seed.put(k, seed.getAsJsonArray(k));
        }
        if (push != null) {
            for (String[] w : new String[][] { { "mSocketWorker", "close" }, { "mHttpPushWorker", "stopPush" },
                    { "lbsHttpPushWorker", "stopPush" } }) {
                Field f = PushService.class.getDeclaredField(w[0]);
                f.setAccessible(true);
                Object worker = f.get(push.get());
                Method m = worker.getClass().getMethod(w[1]);
                m.invoke(worker);
            }
        }
    }

    /**
     * Runs the bridge calls of the page's &lt;script id="..."&gt; on the objects the WebView carries,
     * in order, as the page's script would; returns what each call returned.
     */
    static List<Object> run(WebView v, String page, String scriptId) throws Exception {
        Matcher s = Pattern.compile("<script id=\"" + scriptId + "\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        if (!s.find()) {
            return new ArrayList<Object>();
        }
        return runScript(v, s.group(1));
    }

    /** Runs the bridge calls of a script (a page's or a link's javascript:) in order; what each returned. */
    static List<Object> runScript(WebView v, String script) throws Exception {
        List<Object> out = new ArrayList<Object>();
        Matcher call = Pattern.compile("\\b(" + BRIDGES + ")\\.(\\w+)\\(").matcher(script);
        int from = 0;
        while (call.find(from)) {
            List<String> args = new ArrayList<String>();
            from = args(script, call.end(), args);
            out.add(call(v, call.group(1), call.group(2), args.toArray(new String[0])));
        }
        return out;
    }

    /** Calls the bridge method with the JS literals given (strings quoted, as in the page). */
    static Object call(WebView v, String bridge, String method, String... jsArgs) throws Exception {
        Object target = shadowOf(v).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == jsArgs.length) {
                Object[] a = new Object[jsArgs.length];
                for (int k = 0; k < a.length; k++) {
                    a[k] = value(jsArgs[k], m.getParameterTypes()[k]);
                }
                return m.invoke(target, a);
            }
        }
        throw new NoSuchMethodException(bridge + "." + method + "/" + jsArgs.length);
    }

    private static Object value(String js, Class<?> type) {
        if (js.startsWith("'")) {
            return js.substring(1, js.length() - 1);
        }
        if (type == int.class) {
            return Integer.parseInt(js);
        } else if (type == long.class) {
            return Long.parseLong(js);
        } else if (type == float.class) {
            return Float.parseFloat(js);
        } else if (type == double.class) {
            return Double.parseDouble(js);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(js);
        }
        return js.equals("null") ? null : js;
    }

    /** Reads the arguments from after "(" to the matching ")"; returns where it stopped. */
    private static int args(String s, int i, List<String> out) {
        StringBuilder cur = new StringBuilder();
        while (i < s.length()) {
            char ch = s.charAt(i++);
            if (ch == '\'') {
                StringBuilder str = new StringBuilder("'");
                while (s.charAt(i) != '\'') {
                    char c = s.charAt(i++);
                    if (c == '\\') {
                        char n = s.charAt(i++);
                        str.append(n == 'n' ? '\n' : n);
                    } else {
                        str.append(c);
                    }
                }
                i++;
                cur.append(str).append('\'');
            } else if (ch == ',' || ch == ')') {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                if (ch == ')') {
                    return i;
                }
            } else {
                cur.append(ch);
            }
        }
        return i;
    }
}
