package com.caltatec.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.api.intent.IntentHelperFacade;
import com.caltatec.AppHost;
import com.caltatec.location.CityGeocoder;
import com.caltatec.location.DeviceHost;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatDetailUserManagerList;
import com.caltatec.eat.series.EatMyPubList;
import android.support.v7.widget.RecyclerView;

/** The food tab's dining list, a dining's actions and pages (with its chat and my events), my dinings. */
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

        // The filter page: the choice goes back to the list, which lists the dinings inviting men.
        EatFlow.click(home, R.id.mNextBtn);
        Activity filter = EatFlow.next(host, home);
        AppHost.runPageScript(filter, EatFlow.submit(AppHost.openedPage(filter), "http://mapi.dating.example/eat/filter", "want_sex=1"));
        EatFlow.back(filter, home);
        assertTrue(AppHost.visibleText(home).toString(), AppHost.visibleText(home).contains("北京邀请男士的饭局 3个"));
    }

    /** Another user's dining: sign up, share it, and the publisher sees the sign-up. */
    @Test
    public void signUpShareAndManageSignUps() throws Exception {
        EatFlow.login("1002");
        Activity detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", "5004").putExtra("event_id", "7005").putExtra("is_add_visit", 1));
        AppHost.idle(1500);
        assertEquals("参与报名", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));
        EatFlow.click(detail, R.id.mEatDetailLeftViewOtherBtn);
        DeviceHost.report(EatFlow.LAT, EatFlow.LNG); // the sign-up waits for where the user is
        AppHost.idle(1500);
        // The reply's callback opens the chat with Yan, whose bar tells the sign-up; back from it
        // the detail shows its chat button.
        Chat chat = (Chat) EatFlow.next(host, detail);
        assertTrue(EatFlow.text(chat, R.id.mCEventDes).contains("已报名，等对方同意"));
        chat.backFromChat();
        EatFlow.back(chat, detail);
        assertEquals("打开聊天", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));
        EatFlow.click(detail, R.id.mEatDShareBtn);
        EatFlow.chooseInDialog(0);
        // Wei's events list it among those he joined.
        IntentHelperFacade.getInstance().startActivity(detail, "my_event", (java.util.Map<String, String>) null);
        Activity events = EatFlow.next(host, detail);
        EatFlow.click(events, R.id.mEventTa);
        assertTrue(AppHost.visibleText(events).toString(), AppHost.visibleText(events).contains("能吃辣的来"));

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
        AppHost.idle(1500);
        assertEquals("TA想约一位女士", ShadowToast.getTextOfLatestToast()); // the refusal's callback
        detail = openDetail("5001", "7002");
        assertEquals("参与报名", EatFlow.text(detail, R.id.mEatDetailLeftViewOtherBtn));
    }

    /** My published dinings, opened as the web bridge opens them; a row opens its detail. */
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

        // Adding sincerity: the editor shows the balance, and its page explains it.
        EatFlow.click(detail, R.id.mEatDetailRightViewSelfBtn); // 追加诚意
        Activity edit = EatFlow.next(host, detail);
        assertEquals("150", EatFlow.text(edit, R.id.mEatEditRemainSincere));
        EatFlow.click(edit, R.id.mEatEditSincereValueBtn);
        assertTrue(AppHost.openedPage(EatFlow.next(host, edit)).contains("剩余诚意值：150"));
    }

    /** The publisher agrees to a sign-up from the chat's header; then both rate each other. */
    @Test
    public void publisherAgreesInTheChatThenBothRate() throws Exception {
        EatFlow.login("1001");
        EatFlow.click(openDetail("5005", "7006"), R.id.mEatDetailLeftViewOtherBtn); // 参与报名
        DeviceHost.report(EatFlow.LAT, EatFlow.LNG);

        EatFlow.login("5005");
        Activity detail = openDetail("5005", "7006");
        EatFlow.click(detail, R.id.mEatDetailLeftViewSelfBtn); // 报名管理
        Activity manage = EatFlow.next(host, detail);
        android.widget.ListView joins = (android.widget.ListView) manage.findViewById(R.id.mList);
        joins.getChildAt(joins.getHeaderViewsCount()).performClick(); // Lina's sign-up opens the chat with her
        Activity chat = EatFlow.next(host, manage);
        assertEquals("同意", EatFlow.text(chat, R.id.mCEventBtn1));
        EatFlow.click(chat, R.id.mCEventBtn1);
        assertTrue(EatFlow.text(chat, R.id.mCEventDes).contains("约会已达成"));

        detail = openDetail("5005", "7006");
        assertEquals("给她评价", EatFlow.text(detail, R.id.mEatDetailRightViewSelfBtn));
        rate(detail, R.id.mEatDetailRightViewSelfBtn);
        assertEquals("已评价", EatFlow.text(openDetail("5005", "7006"), R.id.mEatDetailRightViewSelfBtn));

        EatFlow.login("1001");
        detail = openDetail("5005", "7006");
        assertEquals("给他评价", EatFlow.text(detail, R.id.mEatDetailRightViewOtherBtn));
        rate(detail, R.id.mEatDetailRightViewOtherBtn);
        assertEquals("已评价", EatFlow.text(openDetail("5005", "7006"), R.id.mEatDetailRightViewOtherBtn));
    }

    /** The rating button: the reply's callback opens the impression page, whose form records it; once more is refused. */
    private void rate(Activity detail, int button) throws Exception {
        EatFlow.click(detail, button);
        Activity page = EatFlow.next(host, detail);
        assertTrue(EatFlow.submit(AppHost.openedPage(page), "http://mapi.app.example/eat/impression",
                "impression=" + java.net.URLEncoder.encode("靠谱", "UTF-8")).contains("已评价"));
        EatFlow.click(detail, button);
        assertEquals("已评价", ShadowToast.getTextOfLatestToast());
    }

    /** The pages a dining's screens open: her wish gifts, the report form, the shop's reviews and photos. */
    @Test
    public void pagesADiningOpens() throws Exception {
        EatFlow.login("1002");
        Activity detail = openDetail("5002", "7003");
        EatFlow.click(detail, R.id.mEatDetailGiftText);
        assertTrue(AppHost.openedPage(EatFlow.next(host, detail)).contains("玫瑰x2"));
        EatFlow.click(detail, R.id.mEatDNextBtn);
        EatFlow.chooseInDialog(0); // 举报
        assertTrue(AppHost.openedPage(EatFlow.next(host, detail)).contains("举报Xiao"));
        EatFlow.click(detail, R.id.mEatDetailImg);
        Activity shop = EatFlow.next(host, detail);
        EatFlow.click(shop, R.id.mShopCommentLayout);
        assertTrue(AppHost.openedPage(EatFlow.next(host, shop)).contains("1530条点评"));
        EatFlow.click(shop, R.id.mShopDetailImgLayout);
        assertTrue(AppHost.openedPage(EatFlow.next(host, shop)).contains("共40张"));
    }

    /** A dining's detail opened anew, as after Back from the one open before. */
    private Activity openDetail(String publisher, String eventId) throws Exception {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> s : host.screens) {
            if (s.get() instanceof EatDetail) {
                s.get().finish();
            }
        }
        Activity detail = host.start(new Intent(AppHost.app(), EatDetail.class)
                .putExtra("publish_uid", publisher).putExtra("event_id", eventId));
        AppHost.idle(1500);
        return detail;
    }
}
