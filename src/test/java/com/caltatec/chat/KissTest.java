package com.caltatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.kiss.FragmentKiss;
import com.caltatec.kiss.FragmentKissMy;
import com.caltatec.location.DeviceHost;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The likes lists with a locked admirer unlocked for a key, and the like/skip cards. */
@RunWith(RobolectricTestRunner.class)
public class KissTest {

    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        ChatHost.freshProcess();
    }

    static JsonObject mark(String from, String to) throws Exception {
        for (JsonElement e : AppHost.backend().store.list("kiss_marks")) {
            JsonObject k = e.getAsJsonObject();
            if (from.equals(k.get("from").getAsString()) && to.equals(k.get("to").getAsString())) {
                return k;
            }
        }
        return null;
    }

    static int keys(String uid) throws Exception {
        for (JsonElement e : AppHost.backend().store.list("kiss_keys")) {
            if (uid.equals(e.getAsJsonObject().get("uid").getAsString())) {
                return e.getAsJsonObject().get("keys").getAsInt();
            }
        }
        return 0;
    }

    /** The name on the card once the card's photo has come in. */
    static String cardName(View root, String not) {
        TextView name = (TextView) root.findViewById(R.id.mKissName);
        for (int i = 0; i < 50 && (name.getText().length() == 0 || name.getText().toString().equals(not)); i++) {
            AppHost.idle(100);
        }
        return name.getText().toString();
    }

    /** The likes tab of the user's Home ("kiss_my"). */
    Home kissMy(String uid) throws Exception {
        ChatHost.freshProcess();
        AppHost.session(uid);
        AppHost.device();
        DeviceHost.locationOn();
        // The app located the phone in Beijing on an earlier run (what LBSLocation keeps); this
        // host has no geocoding service to name the city of a new fix.
        AppHost.app().getSharedPreferences("location_city", 0).edit()
                .putString("prov_1", "北京").putString("city_1", "北京").commit();
        Home home = (Home) host.start(new Intent(AppHost.app(), Home.class).putExtra("To", "kiss_my"));
        AppHost.idle(1500);
        return home;
    }

    /** Who likes me, and the lock shown over the one with that uid (or null); it is tapped and its "OK" answered. */
    static View unlock(View root, String uid) throws Exception {
        DeviceHost.freshTaps();
        root.findViewById(R.id.m2Btn1).performClick();
        AppHost.idle(1500);
        ListView likeMe = (ListView) root.findViewById(R.id.mLikeMeList);
        View lock = null;
        for (int i = 0; i < likeMe.getChildCount() && lock == null; i++) {
            for (int id : new int[] {R.id.mLockBtn, R.id.mLockBtn1}) {
                View b = likeMe.getChildAt(i).findViewById(id);
                if (b != null && b.getVisibility() == View.VISIBLE && uid.equals(b.getTag())) {
                    lock = b;
                }
            }
        }
        if (lock != null) {
            lock.performClick();
            AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
            sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // the "OK" of this dialog
            AppHost.idle(1500);
        }
        return lock;
    }

    @Test
    public void likesListsUnlockAndCards() throws Exception {
        Home home = kissMy("1001");
        FragmentKissMy my = home.mFragmentKissMy;
        assertNotNull(my);
        View root = my.getView();

        // Who likes me: Wei, locked (not liked back, not unlocked); unlocking takes a key and
        // opens his page.
        int before = keys("1001");
        assertNotNull("Wei is shown locked", unlock(root, "1002"));
        assertEquals(before - 1, keys("1001"));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("uid=1002"));

        // Mutual likes: Mei.
        AppHost.idle(600);
        root.findViewById(R.id.m3Btn1).performClick();
        AppHost.idle(1500);
        assertTrue(AppHost.visibleText(home).toString(), AppHost.visibleText(home).contains("24岁"));

        // The cards: like one, skip the next, then bring the skipped one back.
        AppHost.idle(600);
        home.onTabSelected("kiss", home.initFirstItem());
        AppHost.idle(600);
        DeviceHost.report(39.9087, 116.3975);
        FragmentKiss kiss = home.mFragmentKiss;
        View card = kiss.getView();
        String first = cardName(card, null);
        String firstUid = FragmentKiss.mKissUser.uid;
        DeviceHost.freshTaps();
        card.findViewById(R.id.mLike).performClick();
        String second = cardName(card, first);
        assertEquals(1, mark("1001", firstUid).get("kiss").getAsInt());
        String secondUid = FragmentKiss.mKissUser.uid;
        AppHost.idle(600);
        card.findViewById(R.id.mSkip).performClick();
        String third = cardName(card, second);
        assertEquals(0, mark("1001", secondUid).get("kiss").getAsInt());
        assertEquals(View.VISIBLE, card.findViewById(R.id.mPriorOne).getVisibility());
        AppHost.idle(600);
        card.findViewById(R.id.mPriorOne).performClick();
        assertEquals(second, cardName(card, third));
    }

    /** Wei has no key: unlocking Jun, who likes him, is refused, and the refusal's callback says why. */
    @Test
    public void unlockWithoutAKeyIsRefused() throws Exception {
        // Jun's phone likes Wei.
        String jun = AppHost.backend().store.openSession(AppHost.backend().store.user("5001"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://mapi.kissapp.example/kiss").openConnection();
        c.setRequestProperty("Cookie", backend.Store.SESSION_COOKIE + "=" + jun);
        c.setDoOutput(true);
        c.getOutputStream().write("kiss_uid=1002&is_kiss=1".getBytes("UTF-8"));
        c.getInputStream().close();

        assertNotNull("Jun is shown locked", unlock(kissMy("1002").mFragmentKissMy.getView(), "5001"));
        assertEquals("钥匙不足", ShadowToast.getTextOfLatestToast());
    }
}
