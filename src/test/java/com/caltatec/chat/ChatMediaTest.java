package com.caltatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.chat.factory.VoicePlayer;
import com.caltatec.location.DeviceHost;
import com.caltatec.main.Home;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrora.ChatActionView;
import com.selnerel.BitmapUtil;

import backend.ChatApi;

/** A picture, a place, a voice note and a gift sent from the chat, and the note played. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        ChatHost.freshProcess();
    }

    /** The newest message the server holds from one user to another. */
    static JsonObject lastMessage(String from, String to) throws Exception {
        JsonObject last = null;
        for (JsonElement e : AppHost.backend().store.list("chat_messages")) {
            JsonObject m = e.getAsJsonObject();
            if (from.equals(m.get("from").getAsString()) && to.equals(m.get("to").getAsString())) {
                last = m;
            }
        }
        return last;
    }

    /** Waits until the server holds a newer message of that type from one user to another. */
    static JsonObject awaitMessage(String from, String to, int type) throws Exception {
        for (int i = 0; i < 300; i++) {
            JsonObject m = lastMessage(from, to);
            if (m != null && m.get("type").getAsInt() == type) {
                return m;
            }
            AppHost.idle(100);
        }
        throw new AssertionError("no message of type " + type + " from " + from);
    }

    /** An item of the "+" panel: 0 album, 1 camera, 2 talk, 3 place. */
    public static void action(Chat chat, int pos) throws Exception {
        DeviceHost.freshTaps();
        GridView grid = ((ChatActionView) chat.findViewById(R.id.mActionLayout)).mGrids.get(0);
        grid.performItemClick(null, pos, pos);
    }

    /** Hands a started screen's result back to the chat, as the system does when it finishes. */
    static void returnResult(Chat chat, Activity from, Intent started) {
        ShadowActivity s = shadowOf(from);
        shadowOf(chat).receiveResult(started, s.getResultCode(), s.getResultIntent());
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sendsPicturePlaceVoiceAndGift() throws Exception {
        DeviceHost.locationOn();
        ChatHost.DeviceMedia.install();
        Home home = ChatHost.signIn(host, "13800000002", "wei123", "1002");
        Chat chat = ChatHost.openChat(host, home, "Lina");

        // A picture from the camera: the camera writes the shot where the app asked, then the
        // edit screen confirms it.
        action(chat, 1);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(BitmapUtil.getImgPath())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent edit = shadowOf(chat).peekNextStartedActivityForResult().intent;
        Activity editor = host.follow(chat);
        AppHost.idle(600);
        DeviceHost.freshTaps();
        editor.findViewById(R.id.mNextBtn).performClick();
        returnResult(chat, editor, edit);
        JsonObject picture = awaitMessage("1002", "1001", 1);
        assertTrue(get(picture.get("big_url").getAsString()).length > 0);

        // A place: the location screen sends back where the device is.
        AppHost.idle(600);
        action(chat, 3);
        Intent place = shadowOf(chat).peekNextStartedActivityForResult().intent;
        Activity locate = host.follow(chat);
        AppHost.idle(600);
        DeviceHost.report(39.9087, 116.3975);
        DeviceHost.freshTaps();
        locate.findViewById(R.id.mNextBtn).performClick();
        returnResult(chat, locate, place);
        JsonObject lbs = awaitMessage("1002", "1001", 2);
        assertEquals(39.91, Double.parseDouble(lbs.get("content").getAsString().split(",")[0]), 0.01);

        // A voice note: held "talk" records the microphone (the device's samples), encoded to MP3.
        AppHost.idle(600);
        action(chat, 2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, 800); // 100 ms at 8 kHz, in real time
                SystemClock.sleep(100);
                for (int i = 0; i < n; i++, at++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * at / 8000.0));
                }
                return n;
            }
        });
        android.view.View talk = chat.findViewById(R.id.mChatRecordBtn);
        chat.onTouch(talk, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Held until the recording window counts a second and a half ("1/60″" and on).
        android.widget.PopupWindow window = shadowOf(AppHost.app()).getLatestPopupWindow();
        TextView time = (TextView) window.getContentView().findViewById(R.id.mRecordTime);
        for (int i = 0; i < 100 && !time.getText().toString().matches("[1-9].*"); i++) {
            AppHost.idle(100);
        }
        AppHost.idle(500);
        chat.onTouch(talk, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        JsonObject voice = awaitMessage("1002", "1001", 3);
        byte[] mp3 = get(voice.get("voice_url").getAsString());
        assertTrue(mp3.length > 100);
        assertTrue("an MP3 stream", (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3')
                || ((mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0));
        assertTrue(Integer.parseInt(voice.get("voice_length").getAsString()) >= 1);

        // The note, tapped in the conversation, plays.
        AppHost.idle(1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.get("voice_url").getAsString()),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        clickLastVoiceRow(chat);
        for (int i = 0; i < 30 && (VoicePlayer.mVoiceTool == null || VoicePlayer.mVoiceTool.getVoiceStatus() != 3); i++) {
            AppHost.idle(100);
        }
        assertEquals(3, VoicePlayer.mVoiceTool.getVoiceStatus());

        // A gift: Wei has gold; the paid gift asks first, then goes out as a gift message.
        int gold = goldOf("1002");
        AppHost.idle(600);
        gift(chat, 1); // chocolate, 10 gold
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject gift = awaitMessage("1002", "1001", 4);
        assertEquals("巧克力", gift.getAsJsonObject("gift").get("gift_name").getAsString());
        assertEquals(gold - 10, goldOf("1002"));
        AppHost.idle(1000);
        assertTrue(AppHost.visibleText(chat).toString(), AppHost.visibleText(chat).contains("巧克力 x1"));

        // A ring (100 gold) goes out; a second is more than the gold left, and the refusal's
        // callback says so.
        gift(chat, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && goldOf("1002") != gold - 110; i++) {
            AppHost.idle(100);
        }
        gift(chat, 2);
        assertEquals("金币不足，请先充值", ShadowToast.getTextOfLatestToast());
        ShadowAudioRecord.clearSource();
    }

    /** The gift button, then a gift of its panel: 1 chocolate (10 gold), 2 ring (100 gold). */
    static void gift(Chat chat, int pos) throws Exception {
        DeviceHost.freshTaps();
        chat.findViewById(R.id.mGiftBtn).performClick();
        AppHost.idle(1000);
        GridView gifts = (GridView) ((android.support.v4.view.ViewPager) chat.findViewById(R.id.mChatGiftPager)).getChildAt(0);
        gifts.performItemClick(null, pos, pos);
        AppHost.idle(1000);
    }

    static int goldOf(String uid) throws Exception {
        for (JsonElement e : AppHost.backend().store.list("chat_gold")) {
            if (uid.equals(e.getAsJsonObject().get("uid").getAsString())) {
                return e.getAsJsonObject().get("gold").getAsInt();
            }
        }
        return 0;
    }

    static void clickLastVoiceRow(Chat chat) throws Exception {
        DeviceHost.freshTaps();
        android.widget.ListView list = chat.mChatList;
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            android.view.View row = list.getChildAt(i).findViewById(R.id.mChatAudioLayout);
            if (row != null) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no voice row shown");
    }
}
