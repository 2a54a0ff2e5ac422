package com.caltatec.near;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;

/** The nearby tab (FragmentNear) of Home, opened as the login opens Home on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class NearTest {

    private final AppHost host = new AppHost();
    private Activity home;
    private FragmentNear near;

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        DeviceHost.locationOn();
    }

    /** The tab shows the users online in my city, latest first; a tap on a face opens their home. */
    @Test
    public void onlineUsersOfMyCityAndAProfile() throws Exception {
        openNearbyTab("1001", 39.9087, 116.3975);
        assertEquals("[晨跑搭子, 喜欢拍照, 找饭友, 随便聊聊]", titles().toString());
        assertEquals("全部的人 · 北京", near.mFilterHeadTxt.getText().toString());

        cell(0, 1).findViewById(R.id.mNearHead).performClick();
        Activity web = host.follow(home);
        assertTrue(web instanceof WebCommon);
        assertEquals("http://mapi.near.example/home/index?uid=5002", web.getIntent().getStringExtra("url"));
        assertTrue(AppHost.openedPage(web).contains("Xiao的主页"));
    }

    /**
     * Ranking rule: the filter page switches to the nearby women, nearest first to where the device
     * is (its GCJ-02 place, as the app posts it).
     */
    @Test
    public void filterToNearbyWomenNearestFirst() throws Exception {
        openNearbyTab("1001", 39.9087, 116.3975);
        Map<String, String> choice = new LinkedHashMap<String, String>();
        choice.put("type", "nearby");
        choice.put("sex", "2");
        filter(choice);
        assertEquals("[喜欢拍照, 一起唱歌, 逛展览, 周末看电影, 海边散步]", titles().toString());
    }

    /** Paging rule: nine users a page; the footer brings the rest. */
    @Test
    public void nearbyListPagesByNine() throws Exception {
        openNearbyTab("1001", 39.9087, 116.3975);
        Map<String, String> choice = new LinkedHashMap<String, String>();
        choice.put("type", "nearby");
        filter(choice);
        assertEquals("[晨跑搭子, 随便聊聊, 喜欢拍照, 一起唱歌, 找饭友, 健身打卡, 逛展览, 周末爬山, 周末看电影]",
                titles().toString());
        near.mListView.mTempFootView.performClick();
        AppHost.idle(800);
        assertEquals(10, titles().size());
        assertEquals("海边散步", titles().get(9));
        assertEquals(null, near.mListView.mTempFootView);
    }

    /** A tag filter is for VIPs: others see the lock, and "ignore" drops the tag. */
    @Test
    public void tagFilterLocksForNonVip() throws Exception {
        openNearbyTab("1002", 39.9150, 116.4040);
        Map<String, String> choice = new LinkedHashMap<String, String>();
        choice.put("type", "nearby");
        choice.put("part", "旅行");
        filter(choice);
        View lock = home.findViewById(R.id.mVipLockLayout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.mVipCode)).getText().toString().startsWith("按标签筛选是VIP功能"));
        home.findViewById(R.id.mIgnore).performClick();
        AppHost.idle(800);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(9, titles().size());
    }

    /** Home on its nearby tab for the user, the device at the place; the first-run guide closed. */
    private void openNearbyTab(String uid, double lat, double lng) throws Exception {
        AppHost.session(uid);
        Intent i = new Intent(AppHost.app(), Home.class);
        i.putExtra("To", "nearby");
        home = host.start(i);
        AppHost.idle(1000);
        DeviceHost.report(lat, lng);
        AppHost.idle(1000);
        near = ((Home) home).mFragmentNear;
        near.mMenuLetBtn.performClick();
        AppHost.idle(600);
    }

    /**
     * The filter button's page: the form filled with the choice (its hidden fields as the page
     * has them), posted; the reply page's script hands the choice back and the list reloads.
     */
    private void filter(Map<String, String> choice) throws Exception {
        AppHost.idle(600);
        home.findViewById(R.id.mNextBtn).performClick();
        Activity web = host.follow(home);
        String page = AppHost.openedPage(web);
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.put(hidden.group(1), hidden.group(2));
        }
        form.putAll(choice);
        AppHost.runPageScript(web, post("http://mapi.app.example/search/filter_user", form));
        assertTrue(web.isFinishing());
        shadowOf(home).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        AppHost.idle(800);
    }

    /** The page's form posted as the WebView posts it, with the app's cookies. */
    private static String post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The intro line of every user the list shows, row by row. */
    private List<String> titles() {
        List<String> out = new ArrayList<String>();
        ListAdapter rows = ((HeaderViewListAdapter) near.mListView.getAdapter()).getWrappedAdapter();
        for (int r = 0; r < rows.getCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getView(r, null, near.mListView);
            for (int k = 0; k < row.getChildCount(); k++) {
                TextView t = (TextView) row.getChildAt(k).findViewById(R.id.mNearDes);
                if (t.getVisibility() == View.VISIBLE) {
                    out.add(t.getText().toString());
                }
            }
        }
        return out;
    }

    /** The cell of the list's row r, column k, as laid out in the list. */
    private View cell(int r, int k) {
        ListAdapter rows = ((HeaderViewListAdapter) near.mListView.getAdapter()).getWrappedAdapter();
        return ((ViewGroup) rows.getView(r, null, near.mListView)).getChildAt(k);
    }
}
