package com.caltatec.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.ChatHost;
import com.caltatec.chat.ChatMediaTest;
import com.caltatec.chat.Peer;
import com.caltatec.main.Home;
import com.entity.ChatEventInfo;
import com.entity.LbsObj;

/** The location and map screens, opened with the intents the chat, web bridge and shop send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class LocationTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        DeviceHost.locationOn();
    }

    /** The chat's location button: the screen locates the device and sends the place back. */
    @Test
    public void chatLocationSendsMyPlace() throws Exception {
        Activity a = host.start(new Intent(AppHost.app(), LocationChat.class));
        AppHost.idle(600);
        DeviceHost.report(39.9087, 116.3975);
        a.findViewById(R.id.mNextBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bundle b = shadowOf(a).getResultIntent().getBundleExtra("b");
        // GCJ-02, what the server speaks: the WGS-84 fix moved by the Chinese offset (about 600 m here)
        assertEquals(39.9101, Double.parseDouble(b.getString("lat")), 0.001);
        assertEquals(116.4037, Double.parseDouble(b.getString("lng")), 0.001);
    }

    /**
     * A place received while on Home and one sent in the chat, their rows tapped as the chat's
     * own: the map pins each where the stored message says, converted to BD-09 once when stored.
     */
    @Test
    public void locationMessageShowsThePlace() throws Exception {
        try (Peer lina = Peer.login("1001")) {
            Home home = ChatHost.signIn(host, "13800000002", "wei123", "1002");
            // Lina sends a place (GCJ-02) while Wei is on Home; his app stores it from the push.
            lina.post("http://mapi.chatapp.example/msg/send", "chat_uid=1002&type=2&ctime=1&content=39.925,116.39");
            AppHost.idle(1500);
            Chat chat = ChatHost.openChat(host, home, "Lina");
            assertPin(chat, R.id.mChatImgLayout, 39.931296, 116.396378);
            ChatMediaTest.action(chat, 3);
            Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
            Bundle b = new Bundle(); // the place screen's answer, in GCJ-02
            b.putString("lat", "31.2417");
            b.putString("lng", "121.4961");
            shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("b", b));
            AppHost.idle(1500);
            assertPin(chat, R.id.mChatImg, 31.247347, 121.502707);
        } finally {
            ChatHost.freshProcess();
        }
    }

    /** Taps the place of the chat's last row: the map opens with its pin at lat,lng. */
    private void assertPin(Chat chat, int place, double lat, double lng) throws Exception {
        chat.mChatList.getChildAt(chat.mChatList.getChildCount() - 1).findViewById(place).performClick();
        Activity a = host.follow(chat);
        assertTrue(a instanceof LocationShow);
        AppHost.idle(600);
        MapView map = (MapView) a.findViewById(R.id.bmapView);
        GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(lat, centre.getLatitudeE6() / 1E6, 0.0005);
        assertEquals(lng, centre.getLongitudeE6() / 1E6, 0.0005);
    }

    /** A date's check-in button in the chat: near its place the server takes the check-in. */
    @Test
    public void signInAtTheDatePlace() throws Exception {
        AppHost.session("1001");
        Activity a = host.start(signIntent());
        AppHost.idle(600);
        DeviceHost.report(39.9330, 116.4488); // 290 m from the place, once in GCJ-02
        assertEquals("0.29 km", text(a, R.id.mDistanceTxt));
        a.findViewById(R.id.mNextBtn).performClick();
        AppHost.idle(500);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ChatEventInfo info = (ChatEventInfo) shadowOf(a).getResultIntent().getBundleExtra("b").getSerializable("refreshEvent");
        assertEquals("已签到", info.step_desc);
    }

    /** Distance rule: the screen shows how far the place is; 5 km away the server refuses. */
    @Test
    public void signInFarAwayIsRefused() throws Exception {
        AppHost.session("1001");
        int signs = AppHost.backend().store.list("event_signs").size();
        Activity a = host.start(signIntent());
        AppHost.idle(600);
        DeviceHost.report(39.9042, 116.4074);
        assertEquals("4.96 km", text(a, R.id.mDistanceTxt));
        a.findViewById(R.id.mNextBtn).performClick();
        AppHost.idle(500);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(signs, AppHost.backend().store.list("event_signs").size());
    }

    /** The web page's meeting-place search: a keyword in the city, the tapped place goes back. */
    @Test
    public void placeSearchReturnsTheTappedPlace() throws Exception {
        Intent i = new Intent(AppHost.app(), LocationReach.class);
        i.putExtra("prov", "上海");
        i.putExtra("city", "上海");
        Activity a = host.start(i);
        AppHost.idle(300);
        assertEquals("上海", text(a, R.id.mCityBtn));
        ((EditText) a.findViewById(R.id.mKeyWord)).setText("外滩");
        a.findViewById(R.id.mNextBtn).performClick();
        AppHost.idle(500);
        // The map centres on the first place's pin; a tap on the pin shows its address above it.
        MapView map = (MapView) a.findViewById(R.id.bmapView);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, map.getWidth() / 2f, map.getHeight() / 2f - 4, 0));
        }
        AppHost.idle(200);
        android.widget.Button bubble = (android.widget.Button) map.getChildAt(map.getChildCount() - 1);
        assertEquals("上海市黄浦区中山东一路", bubble.getText().toString());
        ListView list = (ListView) a.findViewById(R.id.mList);
        tap(list, 1); // the row under the pull-to-refresh header
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("外滩", r.getStringExtra("name"));
        assertEquals("上海市黄浦区中山东一路", r.getStringExtra("City"));
        assertEquals(31.2457, Double.parseDouble(r.getStringExtra("lat")), 0.001);
    }

    /** The web page's place chooser: places near the passed point, my place first; a search picks one. */
    @Test
    public void placeChooserListsPlacesNearThePoint() throws Exception {
        Intent i = new Intent(AppHost.app(), Navigation.class);
        i.putExtra("value", "{\"place\":\"{\\\"longitude\\\":116.4037,\\\"latitude\\\":39.9101}\",\"city\":\"北京\"}");
        Activity a = host.start(i);
        AppHost.idle(300);
        DeviceHost.report(39.9087, 116.3975);
        AppHost.idle(500);
        ListView list = (ListView) a.findViewById(R.id.mAddrList);
        ListAdapter rows = list.getAdapter();
        assertEquals("(当前位置)", ((com.entity.ShopEntity) rows.getItem(0)).name);
        assertEquals("天安门广场", ((com.entity.ShopEntity) rows.getItem(1)).name);
        assertEquals("王府井百货大楼", ((com.entity.ShopEntity) rows.getItem(2)).name);
        // or a search by name in the city
        a.findViewById(R.id.mShopSearchBtn).performClick();
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.mSearchTxt)).setText("南锣");
        AppHost.idle(500);
        ListView found = (ListView) search.findViewById(R.id.mShopList);
        assertEquals(1, found.getAdapter().getCount());
        tap(found, 0);
        LbsObj o = (LbsObj) shadowOf(a).getResultIntent().getBundleExtra("dd").getSerializable("d");
        assertEquals("南锣鼓巷", o.shopName);
        assertEquals("p106", o.shop_id);
        assertEquals("39.9371", o.lat);
    }

    /** A shop's map link: its pin, then the route from my place, then guidance. */
    @Test
    public void shopMapPlansARouteAndGuides() throws Exception {
        Intent i = new Intent(AppHost.app(), AddrNaviMap.class);
        i.putExtra("mName", "三里屯太古里");
        i.putExtra("mLngLat", "116.4547,39.9346");
        Activity map = host.start(i);
        assertEquals("三里屯太古里", text(map, R.id.mAddrValue));
        map.findViewById(R.id.mNextBtn).performClick();
        Activity route = host.follow(map);
        assertTrue(route instanceof RoutePlan);
        DeviceHost.report(39.9087, 116.3975);
        AppHost.idle(300);
        // straight-line stand-in: 5134 m at 30 km/h
        assertEquals("5.1公里(11分钟)", text(route, R.id.mTitle));
        route.findViewById(R.id.mNextBtn).performClick();
        Activity guide = host.follow(route);
        assertTrue(guide instanceof BNavigatorActivity);
        assertEquals(11645470, guide.getIntent().getIntExtra("end_x", 0), 1); // 1/100000 degree
    }

    private static Intent signIntent() {
        Intent i = new Intent(AppHost.app(), LocationSign.class);
        i.putExtra("action", "http://mapi.app.example/event/sign");
        i.putExtra("post_data", "event_id=2001&lng=116.4550&lat=39.9370");
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap on the list's row at position (headers counted), as the finger gives it. */
    private static void tap(ListView list, int position) {
        ListAdapter rows = list.getAdapter();
        list.performItemClick(rows.getView(position, null, list), position, rows.getItemId(position));
        AppHost.idle(200);
    }
}
