package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caltatec.base.DialogActivity;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;
import com.caltatec.login.Login;
import com.caltatec.main.Home;
import com.caltatec.main.MenuFragment;
import com.entity.ParamMenuItem;
import com.caltatec.web.WebCommon;
import com.socket.series.SocketMsgFilter;

/** Home: the sliding menu from /menu/index, its pages, badges, back, logout and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final AppHost host = new AppHost();

    private Home home() throws Exception {
        Activity a = host.loginToHome("lina@mail.example", "lina123");
        assertTrue(a instanceof Home);
        return (Home) a;
    }

    @Test
    public void homeShowsTheUsersMenuAndFirstPage() throws Exception {
        Home home = home();
        assertEquals("Lina", ((TextView) home.findViewById(R.id.mNameTxt)).getText().toString());
        assertEquals(AppHost.backend().store.list("start_menu").size(), home.mMenu.mItems.size());
        assertEquals("约会", home.mMenu.mItems.get(MenuFragment.mSelPos).desc);
        assertEquals(View.VISIBLE, home.findViewById(R.id.mDatesLayout).getVisibility());
        // Badges: Lina's unread notices and messages, as the server counts them.
        int notices = 0;
        for (com.google.gson.JsonElement e : AppHost.backend().store.list("notices")) {
            com.google.gson.JsonObject n = e.getAsJsonObject();
            notices += "1001".equals(n.get("uid").getAsString()) && !n.has("read") ? 1 : 0;
        }
        assertTrue(notices > 0);
        assertBadge(notices, (TextView) home.findViewById(R.id.mNoticeNum));
        assertBadge(backend.ChatApi.unread(AppHost.backend().store, "1001"), (TextView) home.findViewById(R.id.mMsgNum));
    }

    private static void assertBadge(int count, TextView badge) {
        assertEquals(count > 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
        if (count > 0) {
            assertEquals(String.valueOf(count), badge.getText().toString());
        }
    }

    @Test
    public void eachMenuEntryOpensItsPage() throws Exception {
        Map<String, Integer> pages = new LinkedHashMap<String, Integer>();
        pages.put("event_list", R.id.mDatesLayout);
        pages.put("nearby", R.id.mNearbyLayout);
        pages.put("food", R.id.mEatLayout);
        pages.put("kiss", R.id.mKissLayout);
        pages.put("my_home", R.id.mFossaLayout);
        pages.put("web", R.id.mVipLayout);
        pages.put("more", R.id.mMoreLayout);
        pages.put("recommend_app", R.id.mAppsLayout);
        pages.put("chat_list", R.id.mChatListLayout);
        pages.put("notice", R.id.mVipLayout);
        pages.put("kiss_my", R.id.mKissMyLayout);
        Home home = home();
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.mMenuList);
        int opened = 0;
        for (int pos = 0; pos < home.mMenu.mItems.size(); pos++) {
            AppHost.idle(600); // taps closer than 500 ms count as one
            home.showMenu();
            list.performItemClick(list.getExpandableListAdapter().getGroupView(pos, false, null, list), pos, pos);
            opened += checkOpened(home, pages, MenuFragment.getTabAction(home.mMenu.mItems.get(pos)));
        }
        for (int button : new int[] { R.id.mMsgBtn, R.id.mNoticeBtn, R.id.mHeartBtn }) {
            AppHost.idle(600);
            home.findViewById(button).performClick();
            opened += checkOpened(home, pages, home.mGoToAction);
        }
        assertEquals(home.mMenu.mItems.size() + 3, opened);
    }

    private static int checkOpened(Home home, Map<String, Integer> pages, String action) {
        AppHost.idle(800);
        assertEquals(action, home.mGoToAction);
        int container = pages.get(action);
        assertEquals(action, View.VISIBLE, home.findViewById(container).getVisibility());
        assertNotNull(action, home.getSupportFragmentManager().findFragmentById(container));
        return 1;
    }

    @Test
    public void backOpensMenuThenTwiceExits() throws Exception {
        Home home = home();
        AppHost.idle(600);
        home.onBackPressed();
        AppHost.idle(300);
        assertTrue(home.slidingMenu.isMenuShowing());
        home.onBackPressed();
        AppHost.idle(100);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.exit_app_tip)));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void citySyncMarksSameCityNew() throws Exception {
        host.loginToHome("lina@mail.example", "lina123");
        // The next start of the signed-in user: Splash refreshes the menus while Home opens, which
        // starts the city sync; the phone's fix is in Beijing, where Wei is.
        DeviceHost.locationOn();
        AppHost next = new AppHost();
        Home home = (Home) next.settle(next.launch(), 1500);
        DeviceHost.report(39.9087, 116.3975);
        AppHost.idle(1000);
        assertEquals(1, MyApp.city_new);
        int dots = 0;
        for (ParamMenuItem item : home.mMenu.mItems) {
            dots += "search_event_same_city".equals(item.id) ? item.show_new_ico : 0;
        }
        assertEquals(1, dots);
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() throws Exception {
        Home home = home();
        // The settings page, opened as a More entry opens a web page.
        Intent settings = new Intent(home, WebCommon.class).putExtra("url", "http://mapi.app.example/setting/index");
        Activity web = host.start(settings);
        String page = AppHost.openedPage(web);
        assertTrue(page.contains("Lina"));
        AppHost.idle(600);
        assertEquals(1, AppHost.runPageScript(web, page)); // the logout button
        Activity login = host.settle(web, 1000);
        assertTrue(login instanceof Login);
        assertTrue(home.isFinishing());
        assertEquals(null, android.webkit.CookieManager.getInstance().getCookie("http://mapi.app.example/"));
        assertEquals(0, home.getSharedPreferences("mPermanent", 0).getInt("mLoginSign", 1));
    }

    @Test
    public void kickOutShowsNoticeThenLogin() throws Exception {
        Home home = home();
        // What the socket delivers when the account signs in elsewhere.
        new SocketMsgFilter(new Handler(Looper.getMainLooper()))
                .notifyFilterMsg("NOTIFY:kickout,1001,{\"content\":\"您的帐号已在其他设备登录\"}");
        Activity dialog = host.settle(home, 500);
        assertTrue(dialog instanceof DialogActivity);
        assertTrue(AppHost.visibleText(dialog).contains("您的帐号已在其他设备登录"));
        AppHost.idle(600);
        dialog.findViewById(R.id.tex_sure).performClick();
        Activity login = host.settle(dialog, 1000);
        assertTrue(login instanceof Login);
        assertTrue(home.isFinishing());
    }
}
