package com.caltatec.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;

import com.caltatec.AppHost;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;
import com.caltatec.R;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatDetailUserManagerList;
import com.caltatec.eat.series.EatMyPubList;
import android.support.v7.widget.RecyclerView;

/** The food tab's dining list (J15), a dining's actions (J16), my dinings (J18). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class EatTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.backend();
        DeviceHost.locationOn();
    }

    @Test
    public void foodTabListsTheCitysDinings() throws Exception {
        EatFlow.login("1001");
        Activity home = EatFlow.foodTab(host);
        List<String> text = AppHost.visibleText(home);
        // the best ranked dining of Beijing first, with its sincerity and terms
        assertTrue(text.toString(), text.contains("老胡同涮肉") && text.contains("诚意 40"));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_vertical);
        int firstPage = list.getAdapter().getItemCount();
        for (int i = 0; i < 8; i++) {
            list.scrollBy(0, 600); // down to the end: the next page comes
            AppHost.idle(300);
        }
        AppHost.idle(1000);
        assertEquals(firstPage + 1, list.getAdapter().getItemCount()); // Beijing's 7th dining
    }

    /** Another user's dining: sign up, share it, and the publisher sees the sign-up (J16). */
    @Test
    public void signUpShareAndManageSignUps() throws Exception {
        EatFlow.login("1002");
        Activity detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5004").putExtra("event_id", "7005").putExtra("is_add_visit", 1));
        AppHost.idle(1500);
        assertEquals("参与报名", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));
        EatFlow.click(detail, R.id.mEatDetailLeftViewOtherBtn);
        DeviceHost.report(EatFlow.LAT, EatFlow.LNG); // the sign-up waits for where the user is
        EatFlow.click(detail, R.id.mEatDShareBtn);
        EatFlow.chooseInDialog(0);
        detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5004").putExtra("event_id", "7005"));
        AppHost.idle(1500);
        assertEquals("打开聊天", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));

        EatFlow.login("5004");
        detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5004").putExtra("event_id", "7005"));
        AppHost.idle(1500);
        EatFlow.click(detail, R.id.mEatDetailLeftViewSelfBtn); // 报名管理
        Activity manage = EatFlow.next(host, detail);
        assertTrue(manage instanceof EatDetailUserManagerList);
        assertTrue(AppHost.visibleText(manage).contains("Wei"));
    }

    /** A joiner the dining does not invite (a man, it wants a woman) is refused by the server. */
    @Test
    public void signUpOfTheWrongSexIsRefused() throws Exception {
        EatFlow.login("1002");
        Activity detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5001").putExtra("event_id", "7002"));
        AppHost.idle(1500);
        EatFlow.click(detail, R.id.mEatDetailLeftViewOtherBtn);
        DeviceHost.report(EatFlow.LAT, EatFlow.LNG);
        detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5001").putExtra("event_id", "7002"));
        AppHost.idle(1500);
        assertEquals("参与报名", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));
    }

    /** My published dinings (J18), opened as the web bridge opens them; a row opens its detail. */
    @Test
    public void myPublishedDinings() throws Exception {
        EatFlow.login("1002");
        Activity mine = host.start(new Intent(AppHost.app(), EatMyPubList.class));
        AppHost.idle(1500);
        assertTrue(AppHost.visibleText(mine).contains("老胡同涮肉"));
        android.widget.ListView list = (android.widget.ListView) mine.findViewById(R.id.mList);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, row);
        Activity detail = EatFlow.next(host, mine);
        assertTrue(detail instanceof EatDetail);
        assertEquals("报名管理", EatFlow.text(detail, R.id.mEatDetailLeftViewSelfBtn));
    }
}
