package com.caltatec.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.eat.series.EatPubStep1;
import com.caltatec.eat.series.ShopAreaList;
import com.caltatec.eat.series.ShopDatingList;
import com.caltatec.eat.series.ShopDetail;
import com.caltatec.eat.series.ShopFocusUserList;
import com.caltatec.eat.series.ShopHotList;
import com.caltatec.eat.series.ShopList;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;

/** Shops: the banner's shop page, following it, its followers and dinings, hot and followed lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class ShopTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        DeviceHost.locationOn();
    }

    @Test
    public void bannerShopIsFollowedAndUnfollowedAndListsItsFansAndDinings() throws Exception {
        EatFlow.login("1003");
        Activity home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatView1); // the banner's recommended shop
        Activity shop = EatFlow.next(host, home);
        assertTrue(shop instanceof ShopDetail);
        assertEquals("京味烤鸭坊", EatFlow.text(shop, R.id.mShopDetailNameTxt));
        String before = EatFlow.text(shop, R.id.mEatDNextBtn);
        EatFlow.click(shop, R.id.mEatDNextBtn);
        String after = EatFlow.text(shop, R.id.mEatDNextBtn);
        assertNotEquals(before, after);
        EatFlow.click(shop, R.id.mEatDNextBtn);
        assertEquals(before, EatFlow.text(shop, R.id.mEatDNextBtn));

        EatFlow.click(shop, R.id.mShopDetailFocusListLayout);
        Activity fans = EatFlow.next(host, shop);
        assertTrue(fans instanceof ShopFocusUserList);
        assertTrue(AppHost.visibleText(fans).contains("Wei"));
        EatFlow.click(shop, R.id.mShopDatingListLayout);
        Activity dinings = EatFlow.next(host, shop);
        assertTrue(dinings instanceof ShopDatingList);
        assertTrue(AppHost.visibleText(dinings).contains("京味烤鸭坊"));
    }

    @Test
    public void hotShopsAndSearchFromTheShopChooser() throws Exception {
        EatFlow.login("1001");
        Activity home = EatFlow.foodTab(host);
        EatFlow.click(home, R.id.mEatPubBtn);
        Activity step1 = EatFlow.next(host, home);
        assertTrue(step1 instanceof EatPubStep1);
        EatFlow.click(step1, R.id.mShopChooseLayout);
        Activity area = EatFlow.next(host, step1);
        assertTrue(area instanceof ShopAreaList);
        clickText(area, "热门餐厅");
        Activity hot = EatFlow.next(host, area);
        assertTrue(hot instanceof ShopHotList);
        List<String> shown = AppHost.visibleText(hot);
        assertTrue(shown.toString(), shown.contains("国贸日料"));

        // The search box: the typed word searches the shops.
        android.widget.EditText search = (android.widget.EditText) area.findViewById(R.id.search_edit);
        search.setText("意式");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Activity found = EatFlow.next(host, area);
        assertTrue(found instanceof ShopList);
        shown = AppHost.visibleText(found);
        assertTrue(shown.toString(), shown.contains("三里屯意式餐厅"));
    }

    /** The city wheel opens at the city in its own province's list (马鞍山, not 辽宁's 鞍山). */
    @Test
    public void cityIndexComesFromTheProvincesOwnList() {
        org.junit.Assert.assertArrayEquals(new int[] { 12, 4 },
                com.util.AreaJsonHelper.findProvAndCity(AppHost.app(), "安徽", "马鞍山"));
    }

    /** Taps the view showing this text (views whose android:onClick the layout names). */
    static void clickText(Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        v.performClick();
        AppHost.idle(1200);
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
