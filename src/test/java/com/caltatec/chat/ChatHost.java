package com.caltatec.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.main.Home;

import com.caltatec.chat.factory.MsgQueue;
import com.socket.series.SocketHandler;
import com.socket.series.SocketRegister;
import com.socket.series.SocketWorker;
import com.task.ParamInit;

import backend.ChatApi;

/** The steps the chat tests share: signing in through the UI and opening a conversation. */
public final class ChatHost {

    private ChatHost() {
    }

    /**
     * Each test is a fresh start of the app's process, and ends it: the socket an earlier test's
     * app left open is closed, and the process-wide state (the socket handler and its context, the
     * send queue, the registered message handlers, the chat send queue, the selected menu item)
     * is as at a process start.
     */
    public static void freshProcess() {
        if (SocketHandler.mSocketHandler != null) {
            SocketHandler.mSocketHandler.closeSocket();
        }
        SocketHandler.mSocketHandler = null;
        SocketHandler.mAppContext = null;
        SocketWorker.isSocketRunning = false;
        SocketWorker.isReconnected = false;
        SocketWorker.mSendMsgQueue.clear();
        SocketRegister.mRegisterList.clear();
        ((com.caltatec.MyApp) AppHost.app()).regSocketMsgReceiver();
        MsgQueue.requestStack.clear();
        ParamInit.mParamSocket = null;
        ParamInit.mParamInfo = null;
        com.caltatec.main.MenuFragment.mSelPos = 0;
        com.caltatec.MyApp.isPicing = false;
        com.caltatec.MyApp.isPiced = false;
        com.caltatec.MyApp.isKickOut = false;
        com.caltatec.MyApp.mListEntity = null;
        try { // the shared Volley queue, whose threads deliver to an earlier test's app
            java.lang.reflect.Field queue = com.solnevel.framework.volley.util.RequestQueueFactory.class.getDeclaredField("queue");
            queue.setAccessible(true);
            if (queue.get(null) != null) {
                ((com.android.volley.RequestQueue) queue.get(null)).stop();
            }
            queue.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in through the UI and waits for the app's push connection. */
    public static Home signIn(AppHost host, String account, String password, String uid) throws Exception {
        freshProcess();
        Activity a = host.loginToHome(account, password);
        assertTrue(a instanceof Home);
        for (int i = 0; i < 100 && !ChatApi.online(uid); i++) {
            AppHost.idle(50);
        }
        assertTrue("the app's socket signed in", ChatApi.online(uid));
        return (Home) a;
    }

    /** Home's message button, then the conversation with the user named nickname. */
    public static Chat openChat(AppHost host, Home home, String nickname) throws Exception {
        AppHost.idle(600);
        home.findViewById(R.id.mMsgBtn).performClick();
        AppHost.idle(1500);
        FragmentChatList list = home.mFragmentChatList;
        assertNotNull(list);
        ListView lv = list.mListView;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            if (row instanceof ChatListEntity && nickname.equals(String.valueOf(((ChatListEntity) row).nickname))) {
                lv.performItemClick(null, i, i);
                Activity chat = host.follow(home);
                assertTrue(chat instanceof Chat);
                AppHost.idle(1500);
                return (Chat) chat;
            }
        }
        throw new AssertionError("no conversation with " + nickname + " in " + AppHost.visibleText(home));
    }

    /**
     * The device's media store, as far as handing a camera a file to write goes: a file it is
     * asked to scan gets a content uri (the platform converts a camera's file:// output so).
     */
    public static class DeviceMedia extends ContentProvider {
        static void install() {
            Robolectric.setupContentProvider(DeviceMedia.class, "media");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Math.abs(String.valueOf(arg).hashCode())));
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
