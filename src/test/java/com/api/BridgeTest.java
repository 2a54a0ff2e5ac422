package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.main.Home;
import com.caltatec.visit.Visit;
import com.caltatec.web.WebCommon;
import com.obrora.wheel.WheelView;

/**
 * The "android" bridge of the app's web pages, called as the page's script calls it, each purpose
 * up to what the user or the page gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void viewTitleButtonsAndLoader() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.setTitle("{\"title\":\"Settings\"}");
        p.bridge.setRightButton("{\"display\":1,\"text\":\"Save\",\"buttonFunc\":\"save\"}");
        p.bridge.setLeftButton("{\"text\":\"Back\",\"buttonFunc\":\"leave\"}");
        p.bridge.showLoader("{\"waitTime\":5}");
        AppHost.idle(100);
        assertEquals("Settings", ((TextView) p.web.findViewById(R.id.mTitle)).getText().toString());
        assertTrue(p.web.mProDialog.isShowing());
        p.bridge.hideLoader("{}");
        AppHost.idle(600);
        assertFalse(p.web.mProDialog.isShowing());

        p.web.findViewById(R.id.mNextBtnTxt).performClick();
        assertEquals("javascript:save()", p.awaitJs("save"));
        AppHost.idle(600);
        TextView left = (TextView) p.web.findViewById(R.id.mBackBtn);
        assertEquals("Back", left.getText().toString());
        left.performClick();
        p.awaitJs("leave()");
        p.bridge.hideLeftButton("{\"hide\":1}");
        AppHost.idle(100);
        assertEquals(View.GONE, left.getVisibility());
    }

    @Test
    public void openRoutesNativePagesByName() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.open("{\"pageName\":\"visit\"}");
        assertEquals(Visit.class.getName(), started(p.web).getComponent().getClassName());

        p.bridge.open("{\"pageName\":\"chat_box\",\"data\":{\"chat_uid\":\"1002\"}}");
        Intent chat = started(p.web);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("chat_uid"));

        p.bridge.open("{\"pageName\":\"eat_detail\",\"data\":{\"event_id\":\"7\",\"publish_uid\":\"1002\"}}");
        Intent eat = started(p.web);
        assertEquals(EatDetail.class.getName(), eat.getComponent().getClassName());
        assertEquals("7", eat.getStringExtra("event_id"));

        // The publish page gets the page's publishing values.
        p.bridge.open("{\"pageName\":\"eat_publish\",\"data\":{\"intro_tips\":\"说说你的安排\",\"is_can_hide\":\"1\"}}");
        com.entity.EatStatusEntityBack publish = (com.entity.EatStatusEntityBack) started(p.web)
                .getSerializableExtra("EatStatusEntityBack");
        assertEquals("说说你的安排", publish.intro_tips);
        assertEquals(1, publish.is_can_hide);

        p.bridge.open("{\"pageName\":\"event_list\"}");
        Intent home = started(p.web);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals("event_list", home.getStringExtra("To"));

        // Another web page: opened for a result, and it loads the url the page gave.
        p.bridge.open("{\"pageName\":\"web\",\"data\":{\"url\":\"" + WebPage.PAGE + "?n=2\"},\"closeCurrent\":1}");
        Intent web = started(p.web);
        assertEquals(WebCommon.class.getName(), web.getComponent().getClassName());
        assertTrue(p.web.isFinishing());
        Activity second = p.host.start(web);
        assertFalse(second.isFinishing());
    }

    @Test
    public void closeAndBackLeaveThePage() throws Exception {
        WebPage p = new WebPage("1001");
        p.web.onBackPressed();
        assertTrue(p.web.isFinishing());

        WebPage q = new WebPage("1001");
        q.bridge.close("{}");
        assertTrue(q.web.isFinishing());
    }

    @Test
    public void ajaxHandsTheReplyToThePage() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.ajaxRequest("{\"url\":\"http://mapi.app.example/web/unlock\",\"postData\":\"uid=1002\","
                + "\"successFunc\":\"onUnlock\",\"errorFunc\":\"onFail\"}");
        String js = p.awaitJs("onUnlock");
        assertTrue(js, js.contains("\"account\":\"13800000002\"") && js.contains("\"unlocked\":1"));

        p.bridge.ajaxRequest("{\"url\":\"http://mapi.app.example/web/none\",\"successFunc\":\"onOk\",\"errorFunc\":\"onFail\"}");
        assertEquals("javascript:onFail()", p.awaitJs("onFail"));
    }

    @Test
    public void confirmAndAlertHandTheChoiceBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.showConfirm("{\"msg\":\"Delete?\",\"enterFunc\":\"doDelete\",\"cancelFunc\":\"keep\"}");
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.mDBtn1).performClick();
        assertEquals("javascript:doDelete()", p.awaitJs("doDelete"));
        assertFalse(d.isShowing());

        p.bridge.showConfirmDialog("{\"msg\":\"Leave?\",\"enterLabel\":\"Yes\",\"enterFunc\":\"bye\",\"cancelFunc\":\"stay\"}");
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(a).getMessage().toString());
        a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:stay()", p.awaitJs("stay"));

        p.bridge.showAlertTips("{\"tips\":\"Share your place?\",\"enterName\":\"Share\",\"enterFunc\":\"share\","
                + "\"cancelName\":\"No\",\"cancelFunc\":\"noShare\"}");
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("Share your place?", ((TextView) tips.findViewById(R.id.mDetailTxt)).getText().toString());
        tips.findViewById(R.id.mDBtn2).performClick();
        assertEquals("javascript:noShare()", p.awaitJs("noShare"));

        p.bridge.showAlertDialog("{\"title\":\"Note\",\"msg\":\"Saved\",\"enterFunc\":\"ok\",\"enterData\":{\"id\":3}}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:ok('{\"id\":3}')", p.awaitJs("ok"));
        // a callback named with its parentheses gets the data as its only argument
        p.bridge.showAlertDialog("{\"msg\":\"Saved\",\"enterFunc\":\"saved()\",\"enterData\":{\"id\":4}}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:saved('{\"id\":4}')", p.awaitJs("saved"));
    }

    @Test
    public void timeWheelHandsTheChosenTimeBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.selectTime("{\"successFunc\":\"onTime\"}");
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.mDayView)).setCurrentItem(2);
        ((WheelView) d.findViewById(R.id.mHour)).setCurrentItem(19);
        ((WheelView) d.findViewById(R.id.mMin)).setCurrentItem(30);
        AppHost.idle(200); // the wheels redraw before the user taps OK
        d.findViewById(R.id.ok).performClick();
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.add(Calendar.DAY_OF_YEAR, 2);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        assertEquals("javascript:onTime('" + day + " 19:30:00')", p.awaitJs("onTime"));
    }

    @Test
    public void areaWheelHandsProvinceAndCityBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.selectArea("{\"first\":\"河北\",\"second\":\"保定\",\"successFunc\":\"onArea\"}");
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.first_wheel)).setCurrentItem(2);
        ((WheelView) d.findViewById(R.id.second_wheel)).setCurrentItem(0);
        AppHost.idle(200);
        d.findViewById(R.id.ok).performClick();
        String js = p.awaitJs("onArea");
        assertTrue(js, js.contains("\"first\":\"上海\"") && js.contains("\"second\":\"上海\""));
    }

    @Test
    public void datePickerAndListPickerHandTheChoiceBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.selectDate("{\"date\":\"2030-05-20\",\"canSelectOld\":0,\"successFunc\":\"onDate\"}");
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(2030, 5, 1);
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:onDate('2030-06-01')", p.awaitJs("onDate"));

        p.bridge.selectPicker("{\"listData\":[[\"1\",\"Tea\"],[\"2\",\"Coffee\"]],\"selectedValue\":\"1\",\"successFunc\":\"onPick\"}");
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).clickOnItem(1);
        assertEquals("javascript:onPick('2')", p.awaitJs("onPick"));
    }

    @Test
    public void downloadInstallOpensTheInstallerOnTheServedApk() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.downLoadInstall("{\"downLoadUrl\":\"http://mapi.app.example/web/apk/client.apk\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            AppHost.idle(100);
            install = shadowOf(p.web).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        java.util.zip.ZipFile apk = new java.util.zip.ZipFile(install.getData().getPath());
        String manifest = new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
        apk.close();
        assertTrue(manifest, manifest.contains("versionCode=\"13\""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoFromAlbumOrCameraIsUploaded() throws Exception {
        WebPage p = new WebPage("1001");
        String req = "{\"uploadWay\":1,\"url\":\"http://mapi.app.example/web/upload\",\"postData\":\"kind=photo\","
                + "\"minSize\":\"10*10\",\"maxSize\":\"640*640\",\"quality\":80,\"successFunc\":\"onPhoto\"}";
        AppHost.idle(600); // a tap, not a double tap
        p.bridge.uploadPhoto(req);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the phone's albums
        Intent album = started(p.web);
        assertEquals(com.selnerel.AlbumFolders.class.getName(), album.getComponent().getClassName());
        java.io.File photo = new java.io.File(AppHost.app().getExternalFilesDir(null), "beach.jpg");
        writeJpeg(photo, 200, 150);
        shadowOf(p.web).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        String js = p.awaitJs("onPhoto");
        assertTrue(js, js.contains("\"kind\":\"photo\"") && js.contains("/web/1001/"));

        // The camera: it writes the photo where the app asked, then the same upload.
        Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(capture, resolve("camera"));
        AppHost.idle(600);
        p.bridge.uploadPhoto(req.replace("onPhoto", "onShot"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent cam = started(p.web);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        android.net.Uri out = cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        writeJpeg(new java.io.File(out.getPath()), 320, 240);
        shadowOf(p.web).receiveResult(cam, Activity.RESULT_OK, null);
        js = p.awaitJs("onShot");
        assertTrue(js, js.contains("\"id\":"));
    }

    @Test
    public void voiceIsRecordedUploadedAndPlayed() throws Exception {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                pause(len * 1000L / 8000); // a microphone at 8 kHz
                for (int i = 0; i < len; i++) {
                    buf[off + i] = (short) (3000 * Math.sin(i / 4.0));
                }
                return len;
            }
        });
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(800, 0));
        WebPage p = new WebPage("1001");
        p.bridge.recordVoice("{\"needConfirm\":0,\"url\":\"http://mapi.app.example/web/voice/upload\",\"title\":\"Say hi\","
                + "\"successFunc\":\"onVoice\",\"errorFunc\":\"onVoiceFail\",\"cancelFunc\":\"onCancel\"}");
        com.obrora.audio.RecordVoiceWindowSingle pop = com.api.func.FuncHelperMedia.mPopWin;
        assertTrue(pop.popupWindow.isShowing());
        View record = pop.mVoiceRecordBtn;
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle(1600);
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        String js = p.awaitJs("onVoice");
        assertTrue(js, js.contains("\"seconds\":1"));
        assertFalse(pop.popupWindow.isShowing());
        String url = new org.json.JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"))).getString("url");

        p.bridge.playVoice("{\"id\":\"v1\",\"url\":\"" + url + "\",\"statusFunc\":\"onStatus\"}");
        p.awaitJs("onStatus");
        for (int i = 0; i < 50 && !p.lastJs().contains("\"status\":0"); i++) {
            AppHost.idle(100);
        }
        assertTrue(p.lastJs(), p.lastJs().contains("\"status\":0"));
        assertTrue(new java.io.File(com.dalravik.AudioTool.bornVoicePath(url)).length() > 8000);
    }

    @Test
    public void videoIsRecordedAndUploaded() throws Exception {
        Intent capture = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(capture, resolve("camera"));
        WebPage p = new WebPage("1001");
        p.bridge.recordVideo("{\"url\":\"http://mapi.app.example/web/upload\",\"postData\":\"kind=video\",\"successFunc\":\"onVideo\"}");
        Intent cam = started(p.web);
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
        // The camera app saves the clip in the media store.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        v.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        android.net.Uri uri = AppHost.app().getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        android.database.Cursor c = AppHost.app().getContentResolver().query(uri,
                new String[] { android.provider.MediaStore.Video.Media.DATA }, null, null, null);
        c.moveToFirst();
        java.io.File clip = new java.io.File(c.getString(0));
        c.close();
        clip.getParentFile().mkdirs();
        java.nio.file.Files.write(clip.toPath(), new byte[4096]);
        shadowOf(p.web).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(uri));
        String js = p.awaitJs("onVideo");
        assertTrue(js, js.contains("\"kind\":\"video\"") && js.contains("\"size\":4096"));
    }

    static android.content.pm.ResolveInfo resolve(String pkg) {
        android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Capture";
        return r;
    }

    static void writeJpeg(java.io.File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void clientInfoCacheAndLocationAreHandedBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.getClientInfo("{\"successFunc\":\"onInfo\"}");
        String js = p.awaitJs("onInfo");
        assertTrue(js, js.contains("\"package\":\"com.caltatec\"") && js.contains("\"os\":\"android\""));

        p.bridge.cacheSet("{\"key\":\"kissNew\",\"value\":4}");
        p.bridge.cacheGet("{\"key\":\"kissNew\",\"successFunc\":\"onCache\"}");
        assertEquals("javascript:onCache('4')", p.awaitJs("onCache"));

        // The device knows where it is: Shanghai.
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) AppHost.app()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Address a = new android.location.Address(Locale.SIMPLIFIED_CHINESE);
        a.setAdminArea("上海市");
        a.setLocality("上海市");
        DeviceGeocoder.places = java.util.Collections.singletonList(a);
        p.bridge.getLocationArea("{\"successFunc\":\"onArea\"}");
        AppHost.idle(200);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        assertEquals("javascript:onArea('上海,上海')", p.awaitJs("onArea"));
    }

    @Test
    public void paymentsComeBackUnpaid() throws Exception {
        WebPage p = new WebPage("1001");
        // Alipay's service app is on the phone; the order is not paid (4000).
        android.content.pm.PackageInfo alipay = new android.content.pm.PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        shadowOf(AppHost.app().getPackageManager()).installPackage(alipay);
        p.bridge.alipaySubmitOrder("{\"data\":{\"sign_content\":\"out_trade_no=\\\"77\\\"&total_fee=\\\"30\\\"\","
                + "\"sign_key\":\"abc\"},\"successFunc\":\"onAlipay\"}");
        String js = p.awaitJs("onAlipay");
        assertTrue(js, js.contains("\"resultStatus\":\"4000\""));

        // QQ wallet, for the QQ account that signed in: the plug-in answers a failed payment.
        com.db.XmlDB.getInstance(p.web).saveKey("QQPay", "{\"openid\":\"Q1\",\"access_token\":\"t\",\"pf\":\"qq\",\"pfkey\":\"k\"}");
        p.bridge.qqpayInit("{}");
        p.bridge.qqpaySubmitOrder("{\"data\":{\"token_url\":\"/v1/r/1/goods?token=9\",\"zone_id\":\"1\"},\"successFunc\":\"onQQ\"}");
        js = p.awaitJs("onQQ");
        assertTrue(js, js.contains("\"error_code\":" + com.tencent.unipay.plugsdk.UnipayResponse.PAYRESULT_ERROR));

        p.bridge.cmccSubmitOrder("{\"successFunc\":\"onCmcc\"}");
        assertTrue(p.awaitJs("onCmcc").contains("\"error_code\":-1"));

        // WeChat is not on the phone: the user is told so.
        p.bridge.weixinSubmitOrder("{\"data\":{\"prepayId\":\"p1\"},\"successFunc\":\"onWx\"}");
        assertEquals(AppHost.app().getString(R.string.not_instanll_wechart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void weixinSignInAndShareReportTheirFailure() throws Exception {
        forget(com.caltatec.wxapi.WXEntryActivity.class, "sApi"); // made for an earlier test's application
        WebPage p = new WebPage("1001");
        p.bridge.weixinCheck("{\"successFunc\":\"onHasWx\"}");
        assertEquals("javascript:onHasWx('0')", p.awaitJs("onHasWx"));

        p.bridge.weixinLogin("{\"successFunc\":\"onWxLogin\"}");
        Intent reply = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.caltatec.wxapi.WXEntryActivity", reply.getComponent().getClassName());
        p.host.start(reply); // WeChat's answer comes back to the app's reply screen
        assertEquals("javascript:onWxLogin('')", p.awaitJs("onWxLogin"));

        WebPage q = new WebPage("1001");
        q.bridge.weixinShare("{\"type\":0,\"data\":{\"title\":\"Dinner\",\"jump_url\":\"http://mapi.app.example/web/page\"},"
                + "\"successFunc\":\"onShare\"}");
        assertEquals("javascript:onShare('{\"error_code\":\"-1\"}')", q.awaitJs("onShare"));
    }

    @Test
    public void mapOpensTheLocationScreensAndHandsThePlaceBack() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.showMap("{\"longitude\":\"121.47\",\"latitude\":\"31.23\",\"name\":\"Bund\"}");
        Intent map = started(p.web);
        assertEquals(com.caltatec.location.AddrNaviMap.class.getName(), map.getComponent().getClassName());
        assertEquals("121.47,31.23", map.getStringExtra("mLngLat"));

        p.bridge.navigation("{\"longitude\":\"121.47\",\"latitude\":\"31.23\",\"name\":\"Bund\"}");
        assertEquals(com.caltatec.location.RoutePlan.class.getName(), started(p.web).getComponent().getClassName());

        p.bridge.getMeetAddrInfo("{\"prov\":\"上海\",\"city\":\"上海\",\"successFunc\":\"onMeet\"}");
        Intent reach = started(p.web);
        assertEquals(com.caltatec.location.LocationReach.class.getName(), reach.getComponent().getClassName());
        assertEquals("上海", reach.getStringExtra("city"));
        shadowOf(p.web).receiveResult(reach, Activity.RESULT_OK, new Intent().putExtra("City", "外滩18号")
                .putExtra("name", "Bund 18").putExtra("lng", "121.49").putExtra("lat", "31.24"));
        String js = p.awaitJs("onMeet");
        assertTrue(js, js.contains("\"name\":\"Bund 18\"") && js.contains("\"lat\":\"31.24\""));

        p.bridge.getPoi("{\"data\":\"{\\\"keyword\\\":\\\"coffee\\\"}\",\"successFunc\":\"onPoi\"}");
        Intent poi = started(p.web);
        assertEquals(com.caltatec.location.Navigation.class.getName(), poi.getComponent().getClassName());
        assertEquals("{\"keyword\":\"coffee\"}", poi.getStringExtra("value"));
    }

    @Test
    public void openAfterWebSignInGoesThroughLogin() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.open("{\"pageName\":\"nearby\",\"currentFrame\":1}");
        Intent login = null;
        for (int i = 0; i < 100 && login == null; i++) {
            AppHost.idle(100);
            login = shadowOf(p.web).getNextStartedActivity();
        }
        assertNotNull(login);
        assertEquals(com.caltatec.login.Login.class.getName(), login.getComponent().getClassName());
        assertEquals("nearby", login.getStringExtra("mPageName"));
        assertEquals(1, login.getIntExtra("mType", 0));
    }

    /** The phone's geocoding service, which knows the places a test gives it. */
    @Implements(android.location.Geocoder.class)
    public static class DeviceGeocoder {
        static java.util.List<android.location.Address> places = java.util.Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected java.util.List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return places;
        }
    }

    /**
     * The app's singletons keep the application and the position of the test that made them; the
     * next test is another process.
     */
    @After
    public void forgetSingletons() throws Exception {
        forget(com.caltatec.wxapi.WXEntryActivity.class, "sApi");
        forget(com.eltevan.baidu.LbsManager.class, "sInstance");
        com.caltatec.web.factory.TecentHelper.release();
        com.caltatec.MyApp.isPicing = false; // set by the sign-in and payment calls
        com.caltatec.MyApp.isPiced = false;
    }

    static void forget(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Intent started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }
}
