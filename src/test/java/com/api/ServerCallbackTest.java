package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.web.WebCommon;
import com.socket.HttpCallbackHandler;

/** Server replies that drive the app: a reply's "callback" calls HttpFunctionHelper by name. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallbackTest {

    @Test
    public void replyCallbackShowsTheServersConfirmWhichOpensThePageItNames() throws Exception {
        WebPage p = new WebPage("1002"); // not a member
        p.bridge.ajaxRequest("{\"url\":\"http://mapi.app.example/web/unlock\",\"postData\":\"uid=1001\",\"successFunc\":\"onUnlock\"}");
        String js = p.awaitJs("onUnlock");
        assertTrue(js, js.contains("\"ok\":0"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.mDBtn1).performClick(); // "开通会员"
        Intent vip = shadowOf(p.web).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), vip.getComponent().getClassName());
        assertEquals("http://mapi.app.example/web/page?vip=1002", vip.getStringExtra("url"));
        assertTrue(p.host.start(vip) instanceof WebCommon);
    }

    @Test
    public void unknownOrMissingFunctionNamesCallNothing() throws Exception {
        WebPage p = new WebPage("1001");
        Dialog before = ShadowDialog.getLatestDialog();
        HttpCallbackHandler.handler(p.web, "noSuchFunction", "{\"msg\":\"x\"}");
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(p.web).getNextStartedActivity());

        HttpCallbackHandler.handler(p.web, "{\"funcName\":\"showAlert\"}");
        AppHost.idle(100);
        assertEquals("服务端数据错误", ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void chatEventButtonCallsTheFunctionTheServerNamed() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.open("{\"pageName\":\"chat_box\",\"data\":{\"chat_uid\":\"1002\"}}");
        Activity chat = p.host.start(shadowOf(p.web).getNextStartedActivity());
        AppHost.idle(300);
        // the chat's detail loads though the page named no date (no event_id, no publish_uid)
        assertEquals("http://img1.photos.example/face/1002.png", ((com.caltatec.chat.Chat) chat).mDetail.face_url);
        // The date's page reminds Wei; the reply's event_info reaches the chat's event bar.
        p.bridge.ajaxRequest("{\"url\":\"http://mapi.app.example/web/event/remind\",\"postData\":\"event_id=31&to_uid=1002\","
                + "\"successFunc\":\"onRemind\"}");
        p.awaitJs("onRemind");
        AppHost.idle(600);
        TextView button = (TextView) chat.findViewById(R.id.mCEventBtn1);
        assertEquals("再提醒", button.getText().toString());
        button.performClick(); // type 4: {"funcName":"showConfirm",...}
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.mDBtn1).performClick(); // enterFunc ajaxRequest: reminds again
        for (int i = 0; i < 100 && reminds() < 2; i++) {
            AppHost.idle(100);
        }
        assertEquals(2, reminds());
    }

    static int reminds() throws Exception {
        return AppHost.backend().store.list("web_reminds").size();
    }
}
