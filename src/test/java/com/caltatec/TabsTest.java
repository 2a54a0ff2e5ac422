package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.api.func.AndroidFunctionHelper;
import com.caltatec.main.FragmentDate;
import com.caltatec.main.Home;
import com.caltatec.pwd.LockSwitcher;
import com.caltatec.web.WebCommon;
import com.entity.Date;
import com.entity.ParamMenuItem;
import com.obrora.list.PullToRefreshWebView;
import com.video.HostCamera;
import com.video.HostRecorder;
import com.video.HostSurface;
import com.video.VideoTest;

/**
 * Home's tabs as the signed-in user (Lina, 1001) opens them from the sliding menu: the dates
 * list (the page Home opens first), my home, the web tab and the in-app web page, More and the
 * recommended apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class TabsTest {

    private final AppHost host = new AppHost();

    // ------------------------------------------------------------------ dates list

    @Test
    public void homeOpensOnTheDatesListWithBannerAndTopUsers() throws Exception {
        final Home home = home();
        FragmentDate dates = home.mFragmentDate;
        assertNotNull(dates);
        assertEquals(10, rows(dates.mListView).size());
        assertEquals("周末一起吃火锅", rows(dates.mListView).get(0).event_title);
        List<String> text = AppHost.visibleText(home);
        assertTrue(text.toString(), text.contains("周末一起吃火锅"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.mBanner).getVisibility());
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.mScrollLayout)).getChildCount());
        // the list's kind (type=1, last in its URL) gives the publish button its page
        assertEquals(View.VISIBLE, home.findViewById(R.id.mNextBtn).getVisibility());
        AppHost.idle(600);
        home.findViewById(R.id.mNextBtn).performClick();
        Activity web = host.follow(home);
        assertTrue(web instanceof WebCommon);
        assertTrue(AppHost.openedPage(web).contains("发布邀约"));
    }

    @Test
    public void scrollingToTheEndLoadsTheSecondPageAndStopsAtTheLast() throws Exception {
        final Home home = home();
        final ListView list = home.mFragmentDate.mListView;
        assertEquals(1, list.getFooterViewsCount());
        // the last date (the loading footer after it can't be selected)
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        until("the second page", () -> rows(list).size() > 10);
        List<Date> all = rows(list);
        assertEquals(14, all.size());
        assertEquals("试试新开的意大利餐厅", all.get(13).event_title);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void theFilterTabListsOnlyMenWhenMenAreChosen() throws Exception {
        final Home home = home();
        final FragmentDate dates = home.mFragmentDate;
        AppHost.idle(600);
        dates.mTabView.mToggleBtn.get(2).performClick();
        PopupWindow pop = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.mBoy).performClick();
        pop.getContentView().findViewById(R.id.mFilterSure).performClick();
        until("the filtered list", () -> rows(dates.mListView).size() < 10);
        List<Date> men = rows(dates.mListView);
        assertEquals(5, men.size());
        for (Date d : men) {
            assertEquals("Wei", d.nickname);
        }
    }

    /** A date's row opens its page in WebCommon, posted with the client's _ua; a pull reloads the link last followed. */
    @Test
    public void aDateOpensItsPageInTheWebScreen() throws Exception {
        final Home home = home();
        ListView list = home.mFragmentDate.mListView;
        AppHost.idle(600);
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        Activity web = host.follow(home);
        assertTrue(web instanceof WebCommon);
        AppHost.idle(500);
        HostWebView page = HostWebView.of(webView(web));
        assertTrue(page.pageUrl, page.pageUrl.contains("/event/detail?") && page.pageUrl.contains("event_id=2001"));
        assertTrue(page.postText().startsWith("_ua=a%7C")); // the form's values URL-encoded
        assertEquals("周末一起吃火锅", ((TextView) web.findViewById(R.id.mTitle)).getText().toString());
        String link = "http://mapi.app.example/setting/index";
        page.getWebViewClient().shouldOverrideUrlLoading(webView(web), link); // the user follows a link
        AppHost.idle(500);
        ((WebCommon) web).refresh(); // then pulls to refresh
        AppHost.idle(500);
        assertEquals(link, page.pageUrl);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    // ------------------------------------------------------------------ my home

    @Test
    public void myHomeFromTheMenuPostsThePageAndShowsTheVisitors() throws Exception {
        final Home home = home();
        openMenuItem(home, "my_home");
        assertNotNull(home.mFragmentHome);
        HostWebView page = HostWebView.of(home.mFragmentHome.getWebView());
        assertEquals("http://mapi.app.example/home/index", page.pageUrl);
        assertTrue(page.postText().startsWith("_ua=a|"));
        assertEquals("我的主页", page.title);
        assertTrue(page.getJavascriptInterface("android") instanceof com.api.func.AndroidFunctionHelper);
        ViewGroup strip = (ViewGroup) home.findViewById(R.id.mVisitorLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.mNewVisitTip).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(1).findViewById(R.id.mNewVisitTip).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(2).getVisibility());
        assertOtherSitesOpenInTheBrowser(home, home.mFragmentHome.getWebView());
    }

    /** A link to another site goes to the browser; the page with the app's bridge stays. */
    static void assertOtherSitesOpenInTheBrowser(Activity home, WebView view) {
        HostWebView page = HostWebView.of(view);
        String shown = page.pageUrl;
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        page.getWebViewClient().shouldOverrideUrlLoading(view, "http://news.other.example/a");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.other.example/a", browser.getDataString());
        assertEquals(shown, page.pageUrl);
    }

    /** My home's page opens the recorder; the clip it hands on is uploaded and the page reloaded. */
    @Test
    @Config(shadows = { HostCamera.class, HostRecorder.class, HostSurface.class })
    public void aVideoForMyHomeIsUploadedAndThePageReloaded() throws Exception {
        final Home home = home();
        openMenuItem(home, "my_home");
        HostCamera.twoCameras();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 2, 2, 1500000, 30, 720, 480, 3, 64000, 44100, 1, CamcorderProfile.QUALITY_480P));
        AndroidFunctionHelper page = (AndroidFunctionHelper) HostWebView.of(home.mFragmentHome.getWebView())
                .getJavascriptInterface("android");
        page.open("{\"pageName\":\"vedio_upload\",\"data\":{\"minTime\":\"3\",\"maxTime\":\"10\","
                + "\"url\":\"http://mapi.app.example/home/upload_video\",\"postData\":\"from=my_home\","
                + "\"video_filename\":\"video\",\"filename\":\"cover\",\"blur_filename\":\"blur\"}}");
        Activity rec = host.follow(home);
        VideoTest.surfaceOf(rec).create();
        rec.findViewById(R.id.mStartCapBtn).performClick();
        VideoTest.advance(4000);
        rec.findViewById(R.id.mStartCapBtn).performClick();
        rec.findViewById(R.id.mNextBtn).performClick();
        until("the upload", () -> ShadowToast.showedToast("上传成功"));
        AppHost.idle(300);
        assertTrue(rec.isFinishing());
        String shown = HostWebView.of(home.mFragmentHome.getWebView()).text();
        assertTrue(shown, shown.matches("(?s).*视频 [45] 秒（有封面）.*")); // about 4 s, rounded up
    }

    // ------------------------------------------------------------------ web tab

    @Test
    public void theVipItemOpensTheWebTab() throws Exception {
        final Home home = home();
        openMenuItem(home, "vip");
        assertNotNull(home.mFragmentVip);
        HostWebView page = HostWebView.of(home.mFragmentVip.getWebView());
        assertEquals("http://mapi.app.example/vip/index", page.pageUrl);
        assertEquals("会员中心", page.title);
        assertTrue(page.text().contains("Lina，你已是会员"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.mVipLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.mDatesLayout).getVisibility());
        assertOtherSitesOpenInTheBrowser(home, home.mFragmentVip.getWebView());
    }

    // ------------------------------------------------------------------ more, recommended apps

    @Test
    public void moreListsTheServersEntriesAndOpensTheLockSettings() throws Exception {
        final Home home = home();
        openMenuItem(home, "more");
        assertNotNull(home.mFragmentMore);
        until("the entries", () -> AppHost.visibleText(home).contains("帮助"));
        List<String> text = AppHost.visibleText(home);
        assertTrue(text.toString(), text.contains("手势密码") && text.contains("帮助") && text.contains("通知"));
        ListView list = (ListView) home.mFragmentMore.getView().findViewById(R.id.mList);
        assertEquals(View.VISIBLE, row(list, "通知").findViewById(R.id.mNewTip).getVisibility());
        View lock = row(list, "手势密码");
        list.performItemClick(lock, list.getPositionForView(lock), 0);
        assertTrue(host.follow(home) instanceof LockSwitcher);
    }

    /** A page's link to a package is handed to the system (WebDownloadListener); the page stays. */
    @Test
    public void aDownloadLinkOnAWebPageGoesToTheSystem() throws Exception {
        final Home home = home();
        openMenuItem(home, "more");
        until("the entries", () -> AppHost.visibleText(home).contains("帮助"));
        AppHost.idle(600);
        ListView list = (ListView) home.mFragmentMore.getView().findViewById(R.id.mList);
        View help = row(list, "帮助");
        list.performItemClick(help, list.getPositionForView(help), 0);
        Activity web = host.follow(home);
        assertTrue(web instanceof WebCommon);
        AppHost.idle(500);
        WebView view = webView(web);
        HostWebView page = HostWebView.of(view);
        assertEquals("帮助", ((TextView) web.findViewById(R.id.mTitle)).getText().toString());
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(page.html);
        assertTrue(link.find());
        page.getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)); // the user taps it
        AppHost.idle(500);
        Intent download = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(link.group(1), download.getDataString());
        assertEquals("帮助", page.title);
    }

    @Test
    public void theRecommendedAppsTabShowsItsEmptyWall() throws Exception {
        final Home home = home();
        openMenuItem(home, "recommend_app");
        assertNotNull(home.mFragmentApps);
        View tab = home.mFragmentApps.getView();
        assertEquals(AppHost.app().getString(R.string.mRecommendTitle),
                ((TextView) tab.findViewById(R.id.mTitle)).getText().toString());
        assertEquals(0, ((ListView) tab.findViewById(R.id.list)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** Lina signed in, then Home as the login starts it; its first page loaded. */
    private Home home() throws Exception {
        AppHost.session("1001");
        AppHost.device();
        final Home home = (Home) host.start(new Intent(AppHost.app(), Home.class));
        until("the first page of dates", () -> home.mFragmentDate != null && rows(home.mFragmentDate.mListView).size() > 0);
        return home;
    }

    /** Taps the sliding menu's item with this id, as the user does. */
    static void openMenuItem(Home home, String id) {
        AppHost.idle(600); // taps closer than 500 ms are dropped as double taps
        ExpandableListView menu = (ExpandableListView) home.mMenu.getView().findViewById(R.id.mMenuList);
        int pos = -1;
        for (int i = 0; i < home.mMenu.mItems.size(); i++) {
            ParamMenuItem item = home.mMenu.mItems.get(i);
            if (id.equals(item.id)) {
                pos = i;
            }
        }
        assertTrue("no menu item " + id, pos >= 0);
        home.showMenu();
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos));
        View v = menu.getExpandableListAdapter().getGroupView(pos, false, null, menu);
        menu.performItemClick(v, flat, menu.getItemIdAtPosition(flat));
        AppHost.idle(1500);
    }

    /** Lets time pass until ok holds (10 s at most). */
    static void until(String what, java.util.function.BooleanSupplier ok) {
        for (int i = 0; i < 50 && !ok.getAsBoolean(); i++) {
            AppHost.idle(200);
        }
        assertTrue("no " + what, ok.getAsBoolean());
    }

    static WebView webView(Activity a) {
        return ((PullToRefreshWebView) a.findViewById(R.id.mBaseWebView)).getRefreshableView();
    }

    /** The dates the list holds. */
    static List<Date> rows(ListView list) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        List<Date> out = new ArrayList<Date>();
        for (int i = 0; i < a.getCount(); i++) {
            out.add((Date) a.getItem(i));
        }
        return out;
    }

    /** The row of a "more" list showing this text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.mItemTitle);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
