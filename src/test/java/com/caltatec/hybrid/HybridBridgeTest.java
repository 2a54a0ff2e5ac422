package com.caltatec.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.caltatec.AppHost;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.js.ViewJsInterface;
import com.caltatec.video.ValidateProfile;

/** The bridges JJDDClient gives its pages, each called as the page's script calls it. */
@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {

    private HybridHost h;

    @After
    public void close() throws Exception {
        h.close();
    }

    private JJDDClient open(String uid) throws Exception {
        h = new HybridHost();
        AppHost.session(uid);
        return h.open(R.id.mapi);
    }

    private String lastScript() {
        return h.scripts.isEmpty() ? "" : h.scripts.get(h.scripts.size() - 1);
    }

    @Test
    public void clientViewAndAudioBridges() throws Exception {
        JJDDClient c = open("1001");
        WebView body = c.mBodyWebView;
        // client: the page's token config, device facts, the upgrade in the browser
        assertEquals("1001", c.uid);
        assertEquals(c.getResources().getDisplayMetrics().widthPixels, HybridHost.call(body, "client", "getWidth"));
        HybridHost.call(body, "client", "upgrade", "'http://mpic.app.example/jjdd/apk/client.apk'", "false");
        Intent browser = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mpic.app.example/jjdd/apk/client.apk", browser.getDataString());

        // view: a toast, memory, and the ajax login whose cookie the next page is fetched with
        HybridHost.call(body, "view", "toast", "'已保存'", "1");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        HybridHost.call(body, "view", "saveMemory", "'tab'", "'nearby'");
        assertEquals("nearby", HybridHost.call(body, "view", "readMemory", "'tab'"));
        HybridHost.call(body, "view", "ajaxRequest", "'/user/login'",
                "'{\"account\":\"mei@mail.example\",\"password\":\"mei123\"}'", "'onLogin'", "'onLoginFail'", "'0'");
        h.until(c, () -> h.scripts.stream().anyMatch(s -> s.startsWith("javascript:onLogin(")));
        String done = h.scripts.stream().filter(s -> s.startsWith("javascript:onLogin(")).findFirst().get();
        assertTrue(URLDecoder.decode(done, "UTF-8").contains("\"ok\":1"));
        String before = h.shown(body);
        HybridHost.call(body, "view", "loadUrl", "'bodyView'", "'/'");
        h.until(c, () -> h.shown(body) != before);
        assertTrue(h.body(c).contains("<h3>Mei</h3>"));

        // audio: the grading sound (asset grade.mp3) plays once at the page's rate
        HybridHost.call(body, "audio", "play", "2", "0", "1.0");
        ShadowSoundPool pool = Shadow.extract(c.mSoundManager.mSoundPool);
        Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        played.setAccessible(true);
        List<?> plays = (List<?>) played.get(pool);
        assertEquals(1, plays.size());
        assertEquals(1.0f, ((ShadowSoundPool.Playback) plays.get(0)).rate, 0);
    }

    @Test
    public void socketAndLocationBridges() throws Exception {
        JJDDClient c = open("1001");
        h.until(c, () -> h.scripts.contains("javascript:socketOnData('LOGIN_OK')"));
        // socket: the page's config started the push service, which logged in on the push socket
        assertTrue(HybridHost.requests("socket").stream().anyMatch(r -> r.get("uid").getAsString().equals("1001")
                && r.get("msg").getAsString().equals("GET_OFFLINE_MSG")));
        assertTrue(h.scripts.contains("javascript:socketOnData('LOGIN_OK')"));
        assertEquals("mapi.app.example", c.getSharedPreferences(c.getString(R.string.JJDD_CONFIG), 0).getString("host", ""));

        // jjddLBS: the place of the wifi access point, from the site's location service
        HybridHost.call(c.mBodyWebView, "jjddLBS", "asyncObtainLatLng", "'onLatLng'");
        h.until(c, () -> lastScript().startsWith("javascript:onLatLng("));
        assertTrue(lastScript(), lastScript().startsWith("javascript:onLatLng('{lat:39.9142,lng:116.4012,jtime:"));
    }

    /** validate: without storage the page is told so; else the check opens and, given up, reports why. */
    @Test
    public void validateBridgeOpensVideoCheckAndReportsBack() throws Exception {
        JJDDClient c = open("1002");
        String params = "'{\"duration\":3000,\"frameRate\":15,\"width\":320,"
                + "\"height\":240,\"videoUrl\":\"http://mapi.app.example/jjdd/video/upload\",\"exp\":\"onVideo\"}'";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        HybridHost.call(c.mBodyWebView, "validate", "validateProfile", params);
        h.settle(c, 300);
        assertEquals("javascript:onVideo('2')", lastScript());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HybridHost.call(c.mBodyWebView, "validate", "validateProfile", params);
        Intent check = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(ValidateProfile.class.getName(), check.getComponent().getClassName());
        shadowOf(c).receiveResult(check, Activity.RESULT_CANCELED, new Intent().putExtra("respCode", 6));
        h.settle(c, 300);
        assertEquals("javascript:onVideo('6')", lastScript());
    }

    /** saveSData keeps key and value encrypted; readSData gives the value back. */
    @Test
    public void secureDataIsStoredEncrypted() throws Exception {
        JJDDClient c = open("1001");
        HybridHost.call(c.mBodyWebView, "view", "saveSData", "'password'", "'lina123'");
        Map<String, ?> stored = c.getSharedPreferences(ViewJsInterface.PREFS_NAME, Context.MODE_PRIVATE).getAll();
        assertEquals(1, stored.size());
        assertFalse(stored.keySet().contains("password"));
        assertFalse(stored.values().contains("lina123"));
        assertEquals("lina123", HybridHost.call(c.mBodyWebView, "view", "readSData", "'password'"));
    }
}
