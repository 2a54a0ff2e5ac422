package com.caltatec.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.caltatec.AppHost;
import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.msg.adapter.ChatMessage;
import com.caltatec.msg.view.MsgChatView;
import com.google.gson.JsonObject;

/** The native panels the pages open over themselves. */
@RunWith(RobolectricTestRunner.class)
public class HybridPanelsTest {

    private HybridHost h;

    @After
    public void close() throws Exception {
        ShadowAudioRecord.clearSource();
        h.close();
    }

    private JJDDClient open(String uid) throws Exception {
        h = new HybridHost();
        AppHost.session(uid);
        return h.open(R.id.mapi);
    }

    /** The body shows the page at path (relative to the site), as the page's links load it. */
    private void go(JJDDClient c, String path) throws Exception {
        String before = h.shown(c.mBodyWebView);
        HybridHost.call(c.mBodyWebView, "view", "loadUrl", "'bodyView'", "'" + path + "'");
        h.until(c, () -> h.shown(c.mBodyWebView) != before);
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    /**
     * The page's filter link, then a row of its choice dialog. The WebView calls its bridges on a
     * thread of its own (with a looper); a tap reaches a dialog on the thread its window belongs to.
     */
    private void pickFilter(JJDDClient c, int row) throws Exception {
        String page = h.body(c);
        android.os.HandlerThread bridge = new android.os.HandlerThread("JavaBridge");
        bridge.start();
        new android.os.Handler(bridge.getLooper()).post(() -> {
            try {
                HybridHost.run(c.mBodyWebView, page, "filter");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        h.settle(c, 300);
        android.app.AlertDialog choice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        choice.getWindow().getDecorView().getHandler().post(() -> shadowOf(choice).clickOnItem(row));
        h.settle(c, 300);
        bridge.quitSafely();
    }

    private static String last(List<JsonObject> requests, String param) {
        return requests.get(requests.size() - 1).get("p." + param).getAsString();
    }

    @Test
    public void chatPanelSendsTextWithEmoticonAndVoice() throws Exception {
        JJDDClient c = open("1001");
        go(c, "/1003");
        int loads = HybridHost.count("/jjdd/msg/api_get_chat");
        HybridHost.run(c.mBodyWebView, h.body(c), "chat");
        h.until(c, () -> HybridHost.count("/jjdd/msg/api_get_chat") > loads);
        MsgChatView chat = c.mMsgView;
        assertEquals("Mei", ((android.widget.TextView) c.findViewById(R.id.mNameTxtView)).getText().toString());
        assertEquals(View.GONE, c.mBodyLinLayout.getVisibility());

        // text with an emoticon picked from the panel
        android.widget.EditText input = (android.widget.EditText) c.findViewById(R.id.mChatEditorTxt);
        input.setText("你好");
        input.setSelection(2);
        c.findViewById(R.id.msgPicImgView).performClick();
        GridView page = AppHost.find(chat.mEmoticonView, GridView.class);
        page.performItemClick(page.getChildAt(0), 0, 0);
        int sends = HybridHost.count("/jjdd/msg/api_chat");
        c.findViewById(R.id.mSendBtn).performClick();
        h.until(c, () -> HybridHost.count("/jjdd/msg/api_chat") > sends
                && !"0".equals(chat.mChatAllMsg.get(chat.mChatAllMsg.size() - 1).getMsgId()));
        assertEquals("你好[img]mr/100.gif[/img]", last(HybridHost.requests("/jjdd/msg/api_chat"), "msg"));
        ChatMessage sent = chat.mChatAllMsg.get(chat.mChatAllMsg.size() - 1);
        assertTrue(Integer.parseInt(sent.getMsgId()) > 0);

        // voice: held for two seconds of the microphone's 8 kHz sound, then sent as Speex
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size / 16));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int k = 0; k < size; k++) {
                    buf[offset + k] = (byte) (k % 2 == 1 ? (k / 20) % 2 * 32 : 0);
                }
                return size;
            }
        });
        c.findViewById(R.id.mChatTextImgView).performClick();
        View hold = c.findViewById(R.id.mMsgRecordLinLayout);
        assertEquals(View.VISIBLE, hold.getVisibility());
        int ups = HybridHost.count("/up_voice.php");
        touch(hold, MotionEvent.ACTION_DOWN);
        h.settle(c, 2300);
        touch(hold, MotionEvent.ACTION_UP);
        h.until(c, () -> HybridHost.count("/up_voice.php") > ups && chat.mChatAllMsg.get(chat.mChatAllMsg.size() - 1)
                .getContent().toString().startsWith("http"));
        List<JsonObject> up = HybridHost.requests("/up_voice.php");
        assertTrue(Integer.parseInt(last(up, "seconds_num")) >= 2);
        ChatMessage voice = chat.mChatAllMsg.get(chat.mChatAllMsg.size() - 1);
        assertEquals(17, voice.getMsgType());
        assertTrue(voice.getContent().toString().startsWith("http://up.service.example/jjdd_voice/"));
        assertTrue(new File(Common.mCachePath + "/voices").list().length > 0);
    }

    /** Chat paging: ten messages first; the "more" row loads the ones before them, then hides. */
    @Test
    public void chatLoadsTenThenEarlierOnesOnMore() throws Exception {
        for (int i = 1; i <= 13; i++) {
            HybridHost.as("1002", "/jjdd/msg/api_chat", "fid=1001&msg=m" + i + "&pay_card=0");
        }
        JJDDClient c = open("1001");
        go(c, "/1002");
        HybridHost.run(c.mBodyWebView, h.body(c), "chat");
        h.until(c, () -> c.mMsgView != null && c.mMsgView.mChatAllMsg.size() == 10);
        MsgChatView chat = c.mMsgView;
        assertEquals(10, chat.mChatAllMsg.size());
        assertEquals("m4", chat.mChatAllMsg.get(0).getContent().toString());
        assertEquals(View.VISIBLE, chat.mMsgMoreLinLayout.getVisibility());
        chat.mMsgMoreLinLayout.performClick();
        h.until(c, () -> chat.mChatAllMsg.size() == 13);
        assertEquals(13, chat.mChatAllMsg.size());
        assertEquals("m1", chat.mChatAllMsg.get(0).getContent().toString());
        assertEquals(View.GONE, chat.mMsgMoreLinLayout.getVisibility());
    }

    private static java.util.List<String> nearbyNames(JJDDClient c) throws Exception {
        android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) c.mNearbyManager.mNearbyListView.getAdapter())
                .getWrappedAdapter();
        java.util.List<String> names = new java.util.ArrayList<String>();
        // row 0 is the filter row, which the site always turns on
        for (int i = 0; i < a.getCount() - 1; i++) {
            names.add(((org.json.JSONObject) a.getItem(i)).getString("nickname"));
        }
        return names;
    }

    private static java.util.List<String> nearbyNamesQuiet(JJDDClient c) {
        try {
            return nearbyNames(c);
        } catch (Exception e) {
            return new java.util.ArrayList<String>();
        }
    }

    /** The client's place comes from the site's location service; the nearby list follows it. */
    @Test
    public void nearbyListByDistanceThenFilteredAndByTime() throws Exception {
        JJDDClient c = open("1001");
        h.until(c, () -> HybridHost.count("/jjdd/api/set_location") > 0 && c.mApp.lat != 0);
        // the lbs config and the wifi access point's place, also reported by the push service
        assertEquals("http://mapi.app.example/jjdd/api/loc", com.caltatec.db.XmlDB.getInstance(c).getKeyStringValue("postURL", ""));
        assertEquals(39.9142, c.mApp.lat, 1e-9);
        assertEquals("39.9142", last(HybridHost.requests("/jjdd/api/set_location"), "lat"));

        int lists = HybridHost.count("/jjdd/nearby/lbs");
        go(c, "/nearby/");
        h.until(c, () -> HybridHost.count("/jjdd/nearby/lbs") > lists && !nearbyNamesQuiet(c).isEmpty());
        assertEquals(View.VISIBLE, c.mNearbyRelLayout.getVisibility());
        assertEquals("39.9142", last(HybridHost.requests("/jjdd/nearby/lbs"), "lat"));
        java.util.List<String> names = nearbyNames(c);
        assertTrue(names.toString(), names.indexOf("Wei") >= 0 && names.indexOf("Wei") < names.indexOf("Mei"));

        int filtered = HybridHost.count("/jjdd/nearby/lbs");
        pickFilter(c, 1);
        h.until(c, () -> HybridHost.count("/jjdd/nearby/lbs") > filtered && !nearbyNamesQuiet(c).contains("Wei"));
        assertEquals("2", last(HybridHost.requests("/jjdd/nearby/lbs"), "sex"));
        assertTrue(nearbyNames(c).contains("Mei"));
        assertTrue(!nearbyNames(c).contains("Wei"));

        int sorted = HybridHost.count("/jjdd/nearby/lbs");
        HybridHost.call(c.mBodyWebView, "view", "sortNearby", "1");
        h.until(c, () -> HybridHost.count("/jjdd/nearby/lbs") > sorted);
        assertEquals("1", last(HybridHost.requests("/jjdd/nearby/lbs"), "sort_type"));

        // A province from the panel's list: its women (上海: Mei).
        int chosen = HybridHost.count("/jjdd/nearby/lbs");
        HybridHost.call(c.mBodyWebView, "view", "switchCity");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        h.until(c, () -> HybridHost.count("/jjdd/nearby/lbs") > chosen && nearbyNamesQuiet(c).equals(java.util.Arrays.asList("Mei")));
        assertEquals("2", last(HybridHost.requests("/jjdd/nearby/lbs"), "prov"));

        // A person's row (under the pull header and the video row): the body shows the profile.
        c.mNearbyManager.mNearbyListView.performItemClick(null, 2, 2);
        h.until(c, () -> h.bodyHas(c, "Films and coffee"));
        assertEquals(View.VISIBLE, c.mBodyWebView.getVisibility());
        assertEquals(View.GONE, c.mNearbyRelLayout.getVisibility());
    }

    /** The member dialog's way (a row: 1 the first, 2 the second): the page it opens in the body. */
    private void memberWay(JJDDClient c, int way) throws Exception {
        go(c, "/nearby/");
        pickFilter(c, 3);
        android.app.Dialog member = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(member.isShowing());
        member.findViewById(way == 1 ? R.id.nearby_member_way1 : R.id.nearby_member_way2).performClick();
        h.until(c, () -> h.bodyHas(c, way == 1 ? "升级正式会员" : "邀请好友"));
        assertTrue(!member.isShowing());
        assertEquals(View.VISIBLE, c.mBodyWebView.getVisibility());
    }

    /** The body page's link named text, followed as its tap runs it. */
    private void link(JJDDClient c, String text) throws Exception {
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("href=\"javascript:([^\"]*)\">" + text).matcher(h.body(c));
        assertTrue(h.body(c), a.find());
        String before = h.shown(c.mBodyWebView);
        HybridHost.runScript(c.mBodyWebView, a.group(1));
        h.until(c, () -> h.shown(c.mBodyWebView) != before);
    }

    /**
     * A members-only filter, chosen by a non-member: the member dialog, which its cancel closes;
     * its first way spends his red beans on membership, after which the filter filters.
     */
    @Test
    public void membersOnlyFilterForANonMemberShowsTheMemberDialog() throws Exception {
        JJDDClient c = open("1002");
        go(c, "/nearby/");
        pickFilter(c, 3);
        android.app.Dialog member = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(member.isShowing());
        member.findViewById(R.id.nearby_member_cancel).performClick();
        h.settle(c, 300);
        assertTrue(!member.isShowing());

        memberWay(c, 1);
        assertTrue(h.body(c), h.bodyHas(c, "你有20颗红豆"));
        link(c, "用10颗红豆升级为正式会员");
        assertTrue(h.body(c), h.bodyHas(c, "已升级为正式会员，剩余10颗红豆"));
        go(c, "/"); // 我的: the home page's token tells the client
        assertEquals(1, c.vip);
        go(c, "/nearby/");
        pickFilter(c, 3);
        h.until(c, () -> !nearbyNamesQuiet(c).isEmpty() && !nearbyNamesQuiet(c).contains("Lina"));
        assertEquals("18-25", last(HybridHost.requests("/jjdd/nearby/lbs"), "age"));
        assertTrue(nearbyNames(c).contains("Mei")); // 24; Lina is 26
        assertTrue(!member.isShowing());
    }

    /** Without red beans the first way says so; the second way shows her invitation link. */
    @Test
    public void memberWaysForAUserWithoutBeans() throws Exception {
        JJDDClient c = open("1003");
        memberWay(c, 1);
        assertTrue(h.body(c), h.bodyHas(c, "你有0颗红豆，升级需要10颗，红豆不足"));
        memberWay(c, 2);
        assertTrue(h.body(c), h.bodyHas(c, "推荐1位好友正式加入即为正式会员"));
        assertTrue(h.body(c), h.bodyHas(c, "/jjdd/?invite=1003"));
        assertEquals(0, HybridHost.backend().store.user("1003").is_vip);
    }
}
