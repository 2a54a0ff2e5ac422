package com.caltatec.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatDetailEdit;
import com.caltatec.eat.series.EatPubStep1;
import com.caltatec.eat.series.EatPubStep2;
import com.caltatec.eat.series.EatPubStep3;
import com.caltatec.eat.series.EatTakeGiftSignUp;
import com.caltatec.eat.series.ShopAreaList;
import com.caltatec.eat.series.ShopList;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;
import com.caltatec.main.Home;
import com.util.TimeHelper;

import backend.Store;

/** Publishing a dining and what others then do with it, end to end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class EatPublishTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        DeviceHost.locationOn();
    }

    @Test
    public void publishedDiningIsListedOpenedJoinedWithAGiftEditedAndDeleted() throws Exception {
        // Lina publishes from the food tab: a shop found by a hot word, 100 sincerity.
        EatFlow.login("1001");
        Activity home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatPubBtn);
        Activity step1 = EatFlow.next(host, home);
        assertTrue(step1 instanceof EatPubStep1);
        EatFlow.click(step1, R.id.mShopChooseLayout);
        Activity area = EatFlow.next(host, step1);
        assertTrue(area instanceof ShopAreaList);
        AppHost.idle(1000);
        GridView hot = (GridView) area.findViewById(R.id.mAreaHotGrid);
        hot.performItemClick(null, 1, 1); // "烤鸭"
        Activity shops = EatFlow.next(host, area);
        assertTrue(shops instanceof ShopList);
        AppHost.idle(1500);
        EatFlow.click(shops, R.id.mChooseThisShop);
        EatFlow.back(shops, area);
        EatFlow.back(area, step1);
        assertEquals("京味烤鸭坊", EatFlow.text(step1, R.id.mEatStep1ShopName));
        EatFlow.click(step1, R.id.mEatStep2Btn);
        Activity step2 = EatFlow.next(host, step1);
        assertTrue(step2 instanceof EatPubStep2);
        ((EditText) step2.findViewById(R.id.mEatSincereValueTxt)).setText("100");
        EatFlow.click(step2, R.id.mEatStep2Btn);
        EatFlow.clickInDialog(R.id.tex_sure); // posts /eat/add_eat over https
        AppHost.idle(1500);
        assertTrue("step 2 published", step2.isFinishing());
        EatFlow.back(step2, step1);
        Activity step3 = EatFlow.next(host, step1);
        assertTrue(step3 instanceof EatPubStep3);
        EatFlow.click(step3, R.id.mNextBtn);
        home = EatFlow.next(host, step3);
        assertTrue(home instanceof Home);
        AppHost.idle(1500);

        // It heads the list (most sincerity); Lina opens it and sees her own buttons.
        assertEquals("京味烤鸭坊", EatFlow.text(home, R.id.mEatListItemShopNameTxt));
        EatFlow.click(home, R.id.mEatListItemImg);
        Activity detail = EatFlow.next(host, home);
        assertTrue(detail instanceof EatDetail);
        assertEquals("报名管理", EatFlow.text(detail, R.id.mEatDetailLeftViewSelfBtn));
        assertEquals("100", EatFlow.text(detail, R.id.mEatDetailSincereValue));
        String eventId = ((EatDetail) detail).event_id;

        // Wei joins it with a gift: gift sign-up, the gift page, then sign up.
        EatFlow.login("1002");
        home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatListItemImg);
        detail = EatFlow.next(host, home);
        assertEquals("带礼物报名", EatFlow.text(detail, R.id.mEatDetailRightViewOtherBtn));
        EatFlow.click(detail, R.id.mEatDetailRightViewOtherBtn);
        Activity gift = EatFlow.next(host, detail);
        assertTrue(gift instanceof EatTakeGiftSignUp);
        EatFlow.click(gift, R.id.mEatTakeGiftBtn);
        Activity page = EatFlow.next(host, gift); // the gift page
        EatFlow.postGiftPage("/eat/add_join_gift", "1002", eventId, "蛋糕");
        assertSame(gift, EatFlow.refreshFromPage(host, page));
        assertTrue(AppHost.visibleText(gift).contains("蛋糕x1"));
        EatFlow.click(gift, R.id.mNextBtn);
        assertTrue(gift.isFinishing());
        // the system hands the result to the detail, which asked with request code 1 (the refresh
        // the page started for the same screen hides that request from Robolectric's receiveResult)
        shadowOf(detail).callOnActivityResult(1, shadowOf(gift).getResultCode(), null);
        AppHost.idle(1500);
        assertEquals("打开聊天", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));

        // Lina adds 20 sincerity and a new intro, then takes the dining offline.
        EatFlow.login("1001");
        home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatListItemImg);
        detail = EatFlow.next(host, home);
        assertEquals("（共计1人，取消0人）", EatFlow.text(detail, R.id.mEatDetailSignUpNumTxt));
        EatFlow.click(detail, R.id.mEatDetailRightViewSelfBtn);
        Activity edit = EatFlow.next(host, detail);
        assertTrue(edit instanceof EatDetailEdit);
        ((EditText) edit.findViewById(R.id.mEatEditSincereValueTxt)).setText("20");
        ((EditText) edit.findViewById(R.id.mEatEditIntroTxt)).setText("烤鸭配甜面酱");
        EatFlow.click(edit, R.id.mEatEditBtn);
        AppHost.idle(1500);
        assertEquals("120", EatFlow.text(detail, R.id.mEatDetailSincereValue));
        assertTrue(AppHost.visibleText(detail).contains("烤鸭配甜面酱"));
        AppHost.top(detail); // the editor closed: the detail is on top again
        EatFlow.click(detail, R.id.mEatDNextBtn);
        EatFlow.chooseInDialog(1); // 下线
        // The reply's callback tells it, and its button leaves the detail of the dining gone.
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("饭局已下线", shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertTrue(detail.isFinishing());
        home = EatFlow.foodTab(host);
        assertEquals("老胡同涮肉", EatFlow.text(home, R.id.mEatListItemShopNameTxt));
        assertEquals(80, balance("1001")); // 200 - 100 - 20
    }

    /** TimeHelper.getFutureStr's rules: past → "0", beyond 30 days → "1", else a label. */
    @Test
    public void publishTimeRules() {
        String fmt = "yyyy-MM-dd HH:mm";
        long hour = 3600 * 1000L;
        assertEquals("0", TimeHelper.getFutureStr(TimeHelper.convertMilliSeconds2TimeStr(System.currentTimeMillis() - hour, fmt), fmt));
        assertEquals("1", TimeHelper.getFutureStr(TimeHelper.convertMilliSeconds2TimeStr(System.currentTimeMillis() + 32 * 24 * hour, fmt), fmt));
        String tomorrow = TimeHelper.getTomorrowStr(false) + " 18:00";
        String label = TimeHelper.getFutureStr(tomorrow, fmt);
        assertFalse(label.equals("0") || label.equals("1"));
    }

    /** The publish gate: one running dining per user ("already has a date", no step 1). */
    @Test
    public void userWithARunningDiningCannotPublishAgain() throws Exception {
        EatFlow.login("1002");
        Activity home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatPubBtn);
        assertNull(host.follow(home));
        assertEquals(home.getString(R.string.mHadEatDateStr), ShadowToast.getTextOfLatestToast());

        // Tapped before the device's first fix, the gate is asked once the fix comes.
        DeviceHost.locationOn();
        ShadowToast.reset();
        EatFlow.click(home, R.id.mEatPubBtn);
        assertNull(ShadowToast.getTextOfLatestToast());
        DeviceHost.report(EatFlow.LAT, EatFlow.LNG);
        AppHost.idle(1500);
        assertEquals(home.getString(R.string.mHadEatDateStr), ShadowToast.getTextOfLatestToast());
    }

    private static long balance(String uid) throws Exception {
        for (com.google.gson.JsonElement e : AppHost.backend().store.list("eat_accounts")) {
            if (uid.equals(e.getAsJsonObject().get("uid").getAsString())) {
                return e.getAsJsonObject().get("sincerity").getAsLong();
            }
        }
        return -1;
    }

    static Store store() throws Exception {
        return AppHost.backend().store;
    }
}
