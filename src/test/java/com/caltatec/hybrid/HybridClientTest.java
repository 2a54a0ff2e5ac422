package com.caltatec.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.caltatec.AppHost;
import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.util.encrypt.MD5;
import com.google.gson.JsonObject;

/** SelectHostActivity starts the web client, which syncs its packages and shows its pages. */
@RunWith(RobolectricTestRunner.class)
public class HybridClientTest {

    private HybridHost h;

    @After
    public void close() throws Exception {
        h.close();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Common.mCachePath, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void selectHostStartsClientWhichSyncsAndShowsItsPagesThenExits() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);

        String url = "http://mapi.app.example/jjdd";
        assertEquals("file://" + Common.mCachePath + "/" + MD5.getMD5Str(url), h.shown(c.mBodyWebView));
        assertTrue(h.body(c).contains("<h3>Lina</h3>"));
        java.util.List<JsonObject> gets = HybridHost.requests("/jjdd");
        JsonObject get = gets.get(gets.size() - 1);
        assertEquals("1001", get.get("uid").getAsString());
        assertTrue(get.get("ua").getAsString().contains("HybridClient/"));
        // both packages, as announced in the page's version header, unpacked with their pages
        assertEquals("3", read("g/gv.jjdd"));
        assertEquals("2", read("i/iv.jjdd"));
        assertTrue(read("g/jjdd.js").contains("$gJjdd"));
        assertEquals("file://" + Common.mCachePath + "/header.html", h.shown(c.mHeadWebView));
        assertEquals("file://" + Common.mCachePath + "/footer.html", h.shown(c.mFootWebView));
        assertEquals("1001", c.uid);

        shadowOf(c).clickMenuItem(2);
        AppHost.idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(c.isFinishing());
    }

    /** client.logout, then the page asks for the start page: the login form shows. */
    @Test
    public void afterLogoutTheStartPageIsTheLoginForm() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);
        HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'/'");
        assertTrue(h.settle(c, 5000, () -> h.shown(c.mBodyWebView).endsWith(MD5.getMD5Str("http://mapi.app.example/jjdd/"))));
        assertTrue(h.body(c).contains("<h3>Lina</h3>"));
        // the page's script calls the bridges on the WebView's own thread
        Thread page = new Thread(() -> {
            try {
                HybridHost.call(c.mBodyWebView, "client", "logout");
                HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'/'");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        page.start();
        page.join();
        h.settle(c, 25000, () -> h.bodyHas(c, "onLogin"));
        assertTrue(h.shown(c.mBodyWebView), h.bodyHas(c, "onLogin"));
        // the load finished, so its timeout puts no error page over the form
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        h.settle(c, 500);
        assertTrue(h.shown(c.mBodyWebView), h.bodyHas(c, "onLogin"));
    }

    /** A body load that never finishes (another site's address): the error page, whose link tries again. */
    @Test
    public void bodyLoadTimingOutShowsTheErrorPageWhoseLinkRetries() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);
        HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'http://other.example/page'");
        h.settle(c, 500);
        assertEquals(c.getString(R.string.is_not_us_url), ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        h.until(c, () -> "file:///android_asset/www/error.html".equals(h.shown(c.mBodyWebView)));
        Matcher link = Pattern.compile("href=\"javascript:(.*?)\"").matcher(h.body(c));
        assertTrue(link.find());
        int toasts = ShadowToast.shownToastCount();
        HybridHost.runScript(c.mBodyWebView, link.group(1));
        h.settle(c, 500);
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // the same address asked for again
    }


    /** The start page cannot be had: the client offers to leave or to try again. */
    @Test
    public void failedStartPageOffersExitOrRetry() throws Exception {
        h = new HybridHost();
        Intent i = new Intent(AppHost.app(), JJDDClient.class).putExtra("HOST_URL", "http://mapi.offline.example/jjdd");
        JJDDClient c = (JJDDClient) h.host.start(i);
        h.settle(c, 12000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.getString(R.string.neterror), shadowOf(d).getMessage().toString());
        assertEquals(c.getString(R.string.mRetry), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(c.getString(R.string.EXIT_TITLE), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** The version header: a new JS/CSS version is fetched again, an unchanged one is not. */
    @Test
    public void newPackageVersionInPageHeaderIsFetchedAgain() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);
        String zip = "/jjdd/v2/jjdd_android_js_css.zip";
        int fetched = HybridHost.requests(zip).size();

        int pages = HybridHost.count("/jjdd/");
        HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'/'");
        h.until(c, () -> HybridHost.count("/jjdd/") > pages);
        h.settle(c, 500);
        assertEquals(fetched, HybridHost.requests(zip).size());

        HybridHost.backend().store.list("hybrid_packages").get(0).getAsJsonObject().addProperty("version", 4);
        HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'/'");
        h.until(c, () -> {
            try {
                return read("g/gv.jjdd").equals("4");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(fetched + 1, HybridHost.requests(zip).size());
        assertEquals("4", read("g/gv.jjdd"));
    }

    /** The zip's version file must match the version the page announced, or the load fails. */
    @Test
    public void packageNotMatchingAnnouncedVersionFailsTheLoad() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JsonObject js = HybridHost.backend().store.list("hybrid_packages").get(0).getAsJsonObject();
        js.addProperty("version", 5);
        js.addProperty("mirror_version", 3);
        JJDDClient c = h.open(R.id.mapi);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.getString(R.string.neterror), shadowOf(d).getMessage().toString());
        assertEquals(null, h.shown(c.mBodyWebView));
    }
}
