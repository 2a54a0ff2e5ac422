package com.caltatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.caltatec.AppHost;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.base.DialogActivity;
import com.caltatec.login.Login;
import com.caltatec.main.Home;
import com.caltatec.visit.Visit;
import com.entity.ParamSocket;
import com.socket.AlarmReceiver;
import com.socket.AlarmReceiverService;
import com.socket.ListenerService;
import com.socket.entity.SocketMsg;
import com.socket.factory.ISocketMsgHandler;
import com.socket.series.SocketHandler;
import com.socket.series.SocketRegister;
import com.socket.series.SocketWorker;
import com.task.ParamInit;

import backend.ChatApi;

/** The live socket (frames, login, heartbeat, reconnect, kick-out, pushes) and Xiaomi push. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        ChatHost.freshProcess();
    }

    /**
     * The client writes each frame as a 2-byte big-endian length and its UTF-8 body, and reads a
     * frame whose body arrives in pieces whole (a trailing NUL dropped), commas kept in content.
     */
    @Test
    public void framesCarryTheirLengthAndArriveWholeWhenSplit() throws Exception {
        AppHost.backend();
        ChatHost.freshProcess();
        String hostName = System.getProperty("backend.host", "127.0.0.1");
        final List<SocketMsg> got = Collections.synchronizedList(new ArrayList<SocketMsg>());
        ISocketMsgHandler handler = new ISocketMsgHandler() {
            @Override
            public void OnMsgRecived(SocketMsg msg) {
                got.add(msg);
            }
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(hostName))) {
            ParamSocket conf = new ParamSocket();
            conf.host = hostName;
            conf.port = server.getLocalPort();
            conf.timeout = 5000;
            conf.heartDelay = 60000;
            conf.reconnectDelay = 5000;
            StringBuilder login = new StringBuilder("LOGIN:");
            while (login.length() < 200) {
                login.append("登录");
            }
            conf.loginString = login.toString(); // over 255 UTF-8 bytes: both length bytes count
            ParamInit.mParamSocket = conf;
            SocketRegister.register(handler, "NOTIFY", "test", "");
            SocketWorker worker = new SocketWorker(SocketHandler.getInstance(AppHost.app()));
            worker.config(AppHost.app());
            worker.connect();
            // The worker stops while the server's side is still open: a closed peer makes it reconnect.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                int len = in.readUnsignedShort();
                assertEquals(conf.loginString.getBytes("UTF-8").length, len);
                byte[] body = new byte[len];
                in.readFully(body);
                assertEquals(conf.loginString, new String(body, "UTF-8"));

                OutputStream out = s.getOutputStream();
                out.write(ChatApi.frame("LOGIN_OK"));
                byte[] f = ChatApi.frame("NOTIFY:test,1002,{\"a\":\"你好,世界\"}\0");
                for (int[] piece : new int[][] {{0, 5}, {5, 9}, {9, f.length}}) {
                    out.write(f, piece[0], piece[1] - piece[0]);
                    out.flush();
                    Thread.sleep(150);
                }
                for (int i = 0; i < 60 && got.isEmpty(); i++) {
                    AppHost.idle(100);
                }
                assertEquals(1, got.size());
                assertEquals("1002", got.get(0).Uid);
                assertEquals("{\"a\":\"你好,世界\"}", got.get(0).Content);
                worker.destory();
            } finally {
                worker.destory();
            }
        } finally {
            SocketRegister.unRegister(handler);
            ChatHost.freshProcess();
        }
    }

    /** A second sign-in of the same user elsewhere takes over; this device is told and signed out. */
    @Test
    public void secondLoginKicksTheFirstOut() throws Exception {
        Home home = ChatHost.signIn(host, "lina@mail.example", "lina123", "1001");
        String cookie = android.webkit.CookieManager.getInstance().getCookie("http://mapi.app.example/");
        String session = cookie.substring(cookie.indexOf("sid=") + 4).split(";")[0];
        try (Peer other = Peer.login("1001")) {
            assertNotNull(other.next("KICKOUT_REPLY", 3000));
            other.send("KICKOUT");
            assertNotNull(other.next("LOGIN_OK", 3000));
            Activity dialog = host.settle(home, 1000);
            assertTrue(dialog instanceof DialogActivity);
            assertTrue(AppHost.visibleText(dialog).contains("您的帐号已在其他设备登录，请重新登录"));
            assertNull(AppHost.backend().store.session(session));
            AppHost.idle(600);
            dialog.findViewById(R.id.tex_sure).performClick();
            assertTrue(host.settle(dialog, 1000) instanceof Login);
        }
    }

    /**
     * After sign-in: the Xiaomi push id is uploaded for the user, the heartbeat alarm sends HEART, and
     * when the socket is down the listener service's alarm brings it back.
     */
    @Test
    public void heartbeatAndReconnectKeepTheSocketUp() throws Exception {
        ChatHost.signIn(host, "lina@mail.example", "lina123", "1001");
        for (int i = 0; i < 60 && !AppHost.backend().store.list("chat_mi_push").toString().contains("\"uid\":\"1001\""); i++) {
            AppHost.idle(50);
        }
        // The push id registered at start goes up again once signed in, now for this user.
        String regid = AppHost.app().getSharedPreferences("mPermanent", 0).getString("reg_id", "");
        assertTrue(AppHost.backend().store.list("chat_mi_push").toString().contains("{\"uid\":\"1001\",\"regid\":\"" + regid + "\"}"));

        AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm heart = alarmFor(am, AlarmReceiver.class);
        assertNotNull(heart);
        heart.operation.send();
        for (int i = 0; i < 40 && ChatApi.lastHeart("1001") == 0; i++) {
            AppHost.idle(50);
        }
        assertTrue(ChatApi.lastHeart("1001") > 0);

        // The service MyApp started keeps an alarm that restarts a socket that went down.
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        while (started != null && !ListenerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(AppHost.app()).getNextStartedService();
        }
        assertNotNull(started);
        Robolectric.buildService(ListenerService.class, started).create().startCommand(0, 1);
        SocketHandler.getInstance(AppHost.app()).closeSocket();
        for (int i = 0; i < 40 && ChatApi.online("1001"); i++) {
            AppHost.idle(50);
        }
        assertTrue(!ChatApi.online("1001"));
        alarmFor(am, AlarmReceiverService.class).operation.send();
        for (int i = 0; i < 100 && !ChatApi.online("1001"); i++) {
            AppHost.idle(50);
        }
        assertTrue(ChatApi.online("1001"));

        // The date changes: the socket settings are fetched again, this session's login with them.
        com.db.XmlDB.getInstance(AppHost.app()).saveKey("mSocket", "");
        AppHost.app().sendBroadcast(new Intent("android.intent.action.DATE_CHANGED"));
        AppHost.idle(1000);
        assertTrue(com.db.XmlDB.getInstance(AppHost.app()).getKeyStringValue("mSocket", "").contains("LOGIN:"));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(AlarmManager am, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    /** The receivers the system wakes for network and date changes are in the manifest. */
    @Test
    public void networkAndDateReceiversAreDeclared() {
        for (String action : new String[] {"android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.DATE_CHANGED"}) {
            Intent i = new Intent(action).setPackage(AppHost.app().getPackageName());
            List<ResolveInfo> r = AppHost.app().getPackageManager().queryBroadcastReceivers(i, 0);
            assertEquals(action, 1, r.size());
        }
    }

    /**
     * With the app in the background, a visit pushed over the socket shows a notification; its
     * tap brings Home up, which opens the visitors page, where the visitor is listed.
     */
    @Test
    public void visitPushedInBackgroundNotifiesAndOpensVisitors() throws Exception {
        Home home = ChatHost.signIn(host, "13800000002", "wei123", "1002");
        inBackground(true);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer mei = Peer.login("1003")) {
            assertTrue(mei.get("http://mapi.app.example/home/index?uid=1002").contains("Wei"));
            Notification n = null;
            for (int i = 0; i < 60 && (n = shadowOf(nm).getNotification(1499)) == null; i++) {
                AppHost.idle(100);
            }
            assertNotNull(n);
            assertEquals("Mei看过了你的主页", shadowOf(n).getContentText().toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("visit", tap.getStringExtra("To"));
            host.start(tap);
            Activity visit = host.follow(home);
            assertTrue(visit instanceof Visit);
            AppHost.idle(1500);
            assertTrue(AppHost.visibleText(visit).toString(), AppHost.visibleText(visit).contains("Mei"));
        } finally {
            inBackground(false);
        }
    }

    /**
     * A sign-up to my dining while the app is in the background: the server keeps a notice and
     * pushes the event, which notifies; its tap opens my events.
     */
    @Test
    public void signUpToMyDiningIsPushedAndKeptAsNotice() throws Exception {
        ChatHost.signIn(host, "13800000002", "wei123", "1002");
        inBackground(true);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer mei = Peer.login("1003")) {
            assertEquals(1, mei.post("http://mapi.app.example/eat/step", "step=join_want&event_id=7001").get("ok").getAsInt());
            String text = "Mei 报名了你在老胡同涮肉的饭局";
            Notification n = null;
            for (int i = 0; i < 60; i++) { // the notice's push comes first, the event's replaces it
                n = shadowOf(nm).getNotification(1499);
                if (n != null && text.equals(shadowOf(n).getContentText().toString())) {
                    break;
                }
                AppHost.idle(100);
            }
            assertNotNull(n);
            assertEquals(text, shadowOf(n).getContentText().toString());
            assertEquals(com.caltatec.event.Event.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            assertTrue(AppHost.backend().store.list("notices").toString().contains(text));
            // Its tap: my events, the dining among those Wei published, with its sign-up.
            Activity events = host.start(shadowOf(n.contentIntent).getSavedIntent());
            AppHost.idle(2000);
            assertTrue(AppHost.visibleText(events).toString(), AppHost.visibleText(events).contains("冬天就该涮肉"));
            assertTrue(AppHost.visibleText(events).contains("1人报名"));
        } finally {
            inBackground(false);
        }
    }

    private static void inBackground(boolean background) {
        ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                AppHost.app().getPackageName(), android.os.Process.myPid(), null);
        p.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(p));
    }
}
