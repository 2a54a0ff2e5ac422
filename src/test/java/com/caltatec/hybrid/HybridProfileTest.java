package com.caltatec.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.ObjectPools;
import com.caltatec.util.encrypt.MD5;
import com.caltatec.video.ValidateProfile;
import com.caltatec.weibo.OauthVerifyActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Grading, the photo album, the OAuth page, the video check and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class HybridProfileTest {

    private HybridHost h;

    @After
    public void close() throws Exception {
        h.close();
    }

    private JJDDClient open(String uid) throws Exception {
        h = new HybridHost();
        AppHost.session(uid);
        return h.open(R.id.mapi);
    }

    private static JsonObject last(String path) throws Exception {
        List<JsonObject> r = HybridHost.requests(path);
        return r.get(r.size() - 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String lastScript() {
        return h.scripts.get(h.scripts.size() - 1);
    }

    @Test
    public void gradingScoresWithItsKeyRefillsTheQueueFavouritesAndSwitchesProvince() throws Exception {
        JJDDClient c = open("1001");
        HybridHost.call(c.mBodyWebView, "view", "showUserPing");
        h.until(c, () -> text(c, R.id.grade_main_desc).trim().length() > 0);
        int queues = HybridHost.requests("/jjdd/score/api_get_queue").size();
        int others = HybridHost.backend().store.users.size() - 1;

        c.findViewById(R.id.mGradeScore8).performClick();
        int refills = queues + (others > 8 ? 1 : 0);
        h.until(c, () -> text(c, R.id.grade_queue_scored_num).startsWith("您打分:8")
                && HybridHost.count("/jjdd/score/api_get_queue") >= refills);
        JsonObject ping = last("/jjdd/score/api_user_ping");
        String graded = ping.get("p.uid").getAsString();
        assertEquals(MD5.getMD5(graded + "1001"), ping.get("p.key").getAsString());
        assertEquals("8", ping.get("p.score").getAsString());
        assertEquals("您打分:8\n平均分:8.0", text(c, R.id.grade_queue_scored_num));
        // fewer than ten left after the first: the rest of the site's members are fetched
        assertEquals(queues + (others > 8 ? 1 : 0), HybridHost.requests("/jjdd/score/api_get_queue").size());

        c.findViewById(R.id.grade_main_addfavor).performClick();
        h.until(c, () -> c.getString(R.string.mPhotoGradeQuietCollectSuccess).equals(ShadowToast.getTextOfLatestToast()));

        HybridHost.call(c.mBodyWebView, "view", "switchUserPingCity");
        int asked = HybridHost.count("/jjdd/score/api_get_queue");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        h.until(c, () -> HybridHost.count("/jjdd/score/api_get_queue") > asked);
        assertEquals("上海", last("/jjdd/score/api_get_queue").get("p.prov").getAsString());
    }

    /** A member without the video check is asked to do it, and the page is told to start it. */
    @Test
    public void gradingWithoutVideoCheckSendsPageToIt() throws Exception {
        JJDDClient c = open("1002");
        HybridHost.call(c.mBodyWebView, "view", "showUserPing");
        h.until(c, () -> text(c, R.id.grade_main_desc).trim().length() > 0);
        c.findViewById(R.id.mGradeScore10).performClick();
        h.until(c, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle(c, 300);
        assertEquals("javascript:$gJjdd.goVideoAuth('')", lastScript());
    }

    @Test
    public void ownAlbumShowsPhotoAndSavesNewCaption() throws Exception {
        JJDDClient c = open("1001");
        HybridHost.call(c.mBodyWebView, "view", "showPhoto", "1001", "0", "0", "1", "'我的相册'", "false", "''");
        h.until(c, () -> c.findViewById(R.id.mPhotoDesTxtView) != null && text(c, R.id.mPhotoDesTxtView).length() > 0);
        assertEquals("1001", last("/jjdd/photo/api_get_photo").get("p.uid").getAsString());
        assertEquals("火锅", text(c, R.id.mPhotoDesTxtView));

        c.findViewById(R.id.mPhotoInputComBtn).performClick();
        h.settle(c, 500);
        ((EditText) c.findViewById(R.id.ci_cont)).setText("周五的火锅");
        int captions = HybridHost.count("/jjdd/photo/u_p");
        c.findViewById(R.id.mSendCommit).performClick();
        h.until(c, () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject caption = last("/jjdd/photo/u_p");
        assertEquals("511", caption.get("p.id").getAsString());
        assertEquals("周五的火锅", caption.get("p.content").getAsString());
    }

    @Test
    public void oauthPageClosesOnTheSitesCallback() throws Exception {
        JJDDClient c = open("1001");
        String authorize = "http://api.t.sina.com.cn/oauth/authorize?oauth_token=t7";
        HybridHost.call(c.mBodyWebView, "view", "showNewNativeWebView", "'" + authorize + "'");
        h.settle(c, 300);
        OauthVerifyActivity o = (OauthVerifyActivity) h.host.follow(c);
        WebView w = o.mOauthWebView;
        WebViewClient wc = shadowOf(w).getWebViewClient();
        assertEquals(authorize, shadowOf(w).getLastLoadedUrl());
        // the user allows the site; Sina sends the browser to the site's callback
        String callback = "http://mapi.service.example/tsina/callback?oauth_token=t7&oauth_verifier=v7";
        assertTrue(wc.shouldOverrideUrlLoading(w, callback));
        wc.onPageStarted(w, callback, null);
        HttpURLConnection get = (HttpURLConnection) new URL(callback).openConnection();
        String page = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        wc.onPageFinished(w, callback);
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(refresh.find());
        wc.onPageStarted(w, refresh.group(1), null);
        assertTrue(o.isFinishing());
        h.settle(c, 300);
        assertEquals("javascript:$gJjdd.closeNativeWebView('')", lastScript());
    }

    @Test
    public void videoCheckRecordsWithFrontCameraAndUploads() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        JJDDClient c = open("1002");
        HybridHost.run(c.mBodyWebView, h.body(c), "video");
        ValidateProfile v = (ValidateProfile) h.host.follow(c);
        // the host's recorder writes what the camera sees to the file it was given
        Field f = ValidateProfile.class.getDeclaredField("recorder");
        f.setAccessible(true);
        Field recording = ValidateProfile.class.getDeclaredField("isPlaying");
        recording.setAccessible(true); // set once the recorder, made on a thread of its own, has started
        long end = System.currentTimeMillis() + 5000;
        while (!recording.getBoolean(v) && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        MediaRecorder recorder = (MediaRecorder) f.get(v);
        assertEquals(320, shadowOf(recorder).getVideoWidth());
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
        }
        end = System.currentTimeMillis() + 4000;
        while (!v.isFinishing() && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, shadowOf(v).getResultCode(),
                shadowOf(v).getResultIntent());
        h.until(c, () -> !h.scripts.isEmpty() && lastScript().startsWith("javascript:$gJjdd.videoAuthDone("));
        assertEquals("javascript:$gJjdd.videoAuthDone('0')", lastScript());
        boolean uploaded = false;
        for (JsonElement e : HybridHost.backend().store.list("hybrid_videoauth")) {
            uploaded |= e.getAsJsonObject().get("uid").getAsString().equals("1002");
        }
        assertTrue(uploaded);
    }

    /** A crash kept from an earlier run is sent at the next start once the page enabled logs. */
    @Test
    public void storedCrashIsReportedAtNextStart() throws Exception {
        JJDDClient c = open("1001");
        HybridHost.call(c.mBodyWebView, "client", "setLogEnable", "1");
        String stack = "java.lang.IllegalStateException\n\tat com.caltatec.grade.GradeView.nextQueue\n";
        ObjectPools.mDBManager.insertOneLog("queue broke", stack, "versionCode=1,packageName=small");
        ObjectPools.mDBManager.insertOneLog("album broke", "second", "versionCode=1,packageName=small");
        c.finish();
        JJDDClient again = h.open(R.id.mapi);
        long end = System.currentTimeMillis() + 3000;
        int sent = 0; // both logs go up in one report
        while (sent < 2 && System.currentTimeMillis() < end) {
            AppHost.idle(100);
            sent = 0;
            for (JsonElement e : HybridHost.backend().store.list("hybrid_crash_logs")) {
                String des = e.getAsJsonObject().get("des").getAsString();
                sent += des.equals(stack) || des.equals("second") ? 1 : 0;
            }
        }
        assertEquals(2, sent);
        h.settle(again, 500);
        ObjectPools.mDBManager.open();
        Cursor left = ObjectPools.mDBManager.getAllUnHandlerLogs();
        assertEquals(0, left.getCount());
        left.close();
        ObjectPools.mDBManager.close();
    }
}
