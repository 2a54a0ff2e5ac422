package com.caltatec.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.caltatec.AppHost;
import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.pushsocket.PushService;
import com.google.gson.JsonObject;

/** The push service, started at boot from the client's saved config, and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HybridHost h;

    @After
    public void close() throws Exception {
        h.close();
    }

    private static List<Notification> notifications(long millis) throws Exception {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + millis;
        while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void bootStartsPushServiceWhoseNotificationOpensClientAtItsFragment() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);
        String cookie = c.getSharedPreferences(c.getString(R.string.JJDD_CONFIG), 0).getString(Common.COOKIE_KEY, "");
        shadowOf(c).clickMenuItem(2);
        AppHost.idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the phone restarts: the running service is gone, what it was asked to do with it
        h.close();
        h.push = null;
        while (shadowOf(AppHost.app()).getNextStartedService() != null) {
        }
        AppHost.idle(300);
        HybridHost.as("1003", "/jjdd/msg/api_chat", "fid=1001&msg=hello&pay_card=0");

        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.settle(null, 300);
        assertEquals(cookie, h.started.getStringExtra("cookie"));
        Notification n = notifications(5000).get(0);
        assertTrue(shadowOf(n).getContentText().toString().matches("您有[1-9]\\d*条新消息"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/msg/", open.getStringExtra("fragment"));

        JJDDClient again = (JJDDClient) h.host.start(open);
        h.until(again, () -> h.shown(again.mBodyWebView) != null);
        assertTrue(h.body(again).matches("(?s).*Mei \\([1-9]\\d*\\).*"));
    }

    @Test
    public void socketNoticeGoesToPageWhileClientIsBound() throws Exception {
        h = new HybridHost();
        AppHost.session("1001");
        JJDDClient c = h.open(R.id.mapi);
        h.until(c, () -> h.scripts.contains("javascript:socketOnData('LOGIN_OK')"));
        HybridHost.as("1003", "/jjdd/msg/api_chat", "fid=1001&msg=hi&pay_card=0");
        h.until(c, () -> h.scripts.stream().anyMatch(s -> s.startsWith("javascript:socketOnData('NOTIFY:11,")));
        assertTrue(h.scripts.toString(), h.scripts.stream().anyMatch(s -> s.startsWith("javascript:socketOnData('NOTIFY:11,{")
                && s.contains("\"fid\":\"1003\"") && s.contains("\"cont\":\"hi\"")));
        assertTrue(notifications(0).isEmpty());
    }

    /** The poll's control types: 34 sets the poll interval, 36 the push sound, 33 stops the service. */
    @Test
    public void pollReplyControlsTheService() throws Exception {
        h = new HybridHost();
        String home = HybridHost.as("1001", "/jjdd", null);
        Matcher m = Pattern.compile("socket.configHttpPush\\('1001', '2', '(\\w+)'").matcher(home);
        assertTrue(m.find());
        for (int[] o : new int[][] { { 34, 120 }, { 36, 0 }, { 33, 0 } }) {
            JsonObject order = new JsonObject();
            order.addProperty("uid", "1001");
            order.addProperty("type", o[0]);
            order.addProperty("value", o[1]);
            HybridHost.backend().store.list("hybrid_push_orders").add(order);
        }
        Intent start = new Intent(AppHost.app(), PushService.class).putExtra("clientRunning", false)
                .putExtra("httpPushURL", "http://mapi.app.example/jjdd/msg/api_push").putExtra("httpPushUID", "1001")
                .putExtra("httpPushToken", m.group(1)).putExtra("httpPushEnable", true).putExtra("httpPushInterval", 600);
        PushService s = h.service().withIntent(start).startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertTrue(shadowOf(s).isStoppedBySelf());
        Field poll = PushService.class.getDeclaredField("mHttpPushWorker");
        poll.setAccessible(true);
        Field interval = poll.getType().getDeclaredField("mPushInterval");
        interval.setAccessible(true);
        assertEquals(120, interval.getInt(poll.get(s)));
        Field socket = PushService.class.getDeclaredField("mSocketWorker");
        socket.setAccessible(true);
        assertTrue((Boolean) socket.getType().getField("mDisablePushSound").get(socket.get(s)));
    }
}
