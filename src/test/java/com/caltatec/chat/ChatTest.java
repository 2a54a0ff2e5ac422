package com.caltatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.main.Home;
import com.google.gson.JsonObject;

import backend.ChatApi;
import backend.Store;

/** The chat list and the conversation, against the server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        ChatHost.freshProcess();
    }

    Home linaHome() throws Exception {
        return ChatHost.signIn(host, "lina@mail.example", "lina123", "1001");
    }

    Chat openChat(Home home, String nickname) throws Exception {
        return ChatHost.openChat(host, home, nickname);
    }

    @Test
    public void twoUsersChatThroughServerAndSocket() throws Exception {
        try (Peer wei = Peer.login("1002")) {
            assertNotNull(wei.next("LOGIN_OK", 3000));
            Home home = linaHome();
            Chat chat = openChat(home, "Wei");
            assertTrue(AppHost.visibleText(chat).contains("海底捞，晚上七点"));

            // Lina writes, with an emoji from the panel; the server keeps it and pushes it to
            // Wei's device, the emoji as its Unicode character.
            ((EditText) chat.findViewById(R.id.mEditTxt)).setText("七点见");
            chat.findViewById(R.id.mChatEmojBtn).performClick();
            AppHost.idle(600);
            android.widget.GridView emoji = (android.widget.GridView) ((android.support.v4.view.ViewPager)
                    chat.findViewById(R.id.mEmojLayout).findViewById(R.id.mEmojPager)).getChildAt(0);
            StringBuilder face = new StringBuilder();
            for (String cp : String.valueOf(emoji.getItemAtPosition(0)).split("_")) {
                face.appendCodePoint(Integer.parseInt(cp, 16));
            }
            emoji.performItemClick(null, 0, 0);
            AppHost.idle(600);
            chat.findViewById(R.id.mChatSendBtn).performClick();
            String pushed = wei.next("NOTIFY:msg,1001,", 5000);
            assertNotNull(pushed);
            assertTrue(pushed, pushed.contains("七点见") && pushed.contains(face));

            // Another app's broadcast under the chat's own action does not reach the chat.
            com.entity.ChatEntity sent = chat.mItems.get(chat.mItems.size() - 1).getChatEntity();
            otherApp().sendBroadcast(new Intent("com.meiliyue.chat.msgupdate").putExtra("type", 0)
                    .putExtra("ctime", sent.ctime).putExtra("show_txt", "改写"));
            AppHost.idle(300);
            assertTrue(sent.show_txt, !"改写".equals(sent.show_txt));

            // Wei answers from his device; Lina's open chat shows it.
            JsonObject r = wei.post("http://mapi.chatapp.example/msg/send", "chat_uid=1001&type=0&ctime=1&content="
                    + URLEncoder.encode(URLEncoder.encode("不见不散", "UTF-8"), "UTF-8"));
            assertEquals(1, r.get("ok").getAsInt());
            AppHost.idle(1500);
            assertTrue(AppHost.visibleText(chat).toString(), AppHost.visibleText(chat).contains("不见不散"));
            // Seen in the open chat, it is marked read on the server.
            assertEquals(1, ChatMediaTest.lastMessage("1002", "1001").get("read").getAsInt());
        }
    }

    /** An installed app of another maker, as it sends broadcasts. */
    static Context otherApp() throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "org.other.app";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        return AppHost.app().createPackageContext(info.packageName, 0);
    }

    /** Rows of the chat list, by the other side's nickname. */
    static ChatListEntity row(FragmentChatList list, String nickname) {
        for (int i = 0; i < list.mListView.getAdapter().getCount(); i++) {
            Object row = list.mListView.getAdapter().getItem(i);
            if (row instanceof ChatListEntity && nickname.equals(String.valueOf(((ChatListEntity) row).nickname))) {
                return (ChatListEntity) row;
            }
        }
        return null;
    }

    @Test
    public void chatListIgnoresAllAndDeletesAConversation() throws Exception {
        Home home = linaHome();
        Store store = AppHost.backend().store;
        assertTrue(ChatApi.unread(store, "1001") > 0);
        AppHost.idle(600);
        home.findViewById(R.id.mMsgBtn).performClick();
        AppHost.idle(1500);
        FragmentChatList list = home.mFragmentChatList;
        assertTrue(row(list, "Mei").unread > 0);

        // "Ignore all": everything is read, on the server and in the list.
        list.mRootView.findViewById(R.id.mNextBtn).performClick();
        AppHost.idle(1500);
        assertEquals(0, ChatApi.unread(store, "1001"));
        assertEquals(0, row(list, "Mei").unread);

        // A long press on Mei's row offers to delete the conversation; confirmed, it goes.
        int pos = -1;
        for (int i = 0; i < list.mListView.getAdapter().getCount(); i++) {
            if (list.mListView.getAdapter().getItem(i) == row(list, "Mei")) {
                pos = i;
            }
        }
        list.mListView.getOnItemLongClickListener().onItemLongClick(list.mListView, null, pos, pos);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1500);
        assertEquals(null, row(list, "Mei"));
        for (com.google.gson.JsonElement e : store.list("chat_messages")) {
            JsonObject m = e.getAsJsonObject();
            if ("1003".equals(m.get("from").getAsString()) && "1001".equals(m.get("to").getAsString())) {
                assertTrue(m.toString(), m.getAsJsonArray("hidden").toString().contains("1001"));
            }
        }

        // Mei writes again: pushed over the socket, the conversation is back at the top, unread.
        try (Peer mei = Peer.login("1003")) {
            assertNotNull(mei.next("LOGIN_OK", 3000));
            mei.post("http://mapi.chatapp.example/msg/send", "chat_uid=1001&type=0&ctime=2&content=%25E8%25BF%2598%25E5%259C%25A8%25E5%2590%2597");
            for (int i = 0; i < 30 && row(list, "Mei") == null; i++) {
                AppHost.idle(100);
            }
            assertEquals(1, row(list, "Mei").unread);
            assertEquals(row(list, "Mei"), list.mListView.getAdapter().getItem(list.mListView.getHeaderViewsCount()));
        }
    }

    /** Mei's word is the last one: Back first asks about the reply she waits for. */
    @Test
    public void backFromAChatAwaitingMyReplyAsksFirst() throws Exception {
        Chat chat = openChat(linaHome(), "Mei");
        chat.findViewById(R.id.mBackBtn).performClick();
        AppHost.idle(600);
        assertTrue(!chat.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("稍后再说", ((TextView) ask.findViewById(R.id.mDBtn2)).getText().toString());
        ask.findViewById(R.id.mDBtn2).performClick();
        AppHost.idle(1000);
        chat.findViewById(R.id.mBackBtn).performClick();
        assertTrue(chat.isFinishing());
    }

    /** The conversation row showing text, or null. */
    static View textRow(Chat chat, String text) {
        for (int i = 0; i < chat.mChatList.getChildCount(); i++) {
            TextView t = (TextView) chat.mChatList.getChildAt(i).findViewById(R.id.mChatMsgTxt);
            if (t != null && text.equals(t.getText().toString())) {
                return t;
            }
        }
        return null;
    }

    static int countSent(String from, String content) throws Exception {
        int n = 0;
        for (com.google.gson.JsonElement e : AppHost.backend().store.list("chat_messages")) {
            JsonObject m = e.getAsJsonObject();
            n += from.equals(m.get("from").getAsString()) && content.equals(m.get("content").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void offlineMessageWaitsThenGoesOutOnReconnect() throws Exception {
        Home home = linaHome();
        Chat chat = openChat(home, "Wei");
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            network.setActiveNetworkInfo(null);
            ((EditText) chat.findViewById(R.id.mEditTxt)).setText("路上堵车");
            chat.findViewById(R.id.mChatSendBtn).performClick();
            AppHost.idle(1000);
            assertEquals(0, countSent("1001", "路上堵车"));
            assertEquals(-1, chat.mItems.get(chat.mItems.size() - 1).getChatEntity().is_read);
        } finally {
            network.setActiveNetworkInfo(online);
        }
        // The network is back: the system says so, and the waiting message goes out once.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 30 && countSent("1001", "路上堵车") == 0; i++) {
            AppHost.idle(100);
        }
        AppHost.idle(1000);
        assertEquals(1, countSent("1001", "路上堵车"));
        assertEquals(0, chat.mItems.get(chat.mItems.size() - 1).getChatEntity().is_read);

        // Deleted from the conversation (long press, Delete): gone here and on the server.
        View row = textRow(chat, "路上堵车");
        assertNotNull(row);
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.idle(1000);
        assertEquals(null, textRow(chat, "路上堵车"));
        assertTrue(ChatMediaTest.lastMessage("1001", "1002").getAsJsonArray("hidden").toString().contains("1001"));
    }
}
