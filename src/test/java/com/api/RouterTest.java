package com.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.api.func.FuncHelperComm;
import com.api.intent.IntentHelperFacade;
import com.caltatec.AppHost;
import com.caltatec.chat.Chat;
import com.caltatec.login.Splash;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;
import com.socket.HttpCallbackHandler;

/** The page router's rules: page names, their parameters, unknown names, close scripts. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Test
    public void callbackOpenUriGivesPageNameAndParameters() {
        Map<String, String> m = HttpCallbackHandler.parseMap("callback://eat_detail?event_id=7&publish_uid=1002");
        assertEquals("eat_detail", m.get("pageName"));
        assertEquals("7", m.get("event_id"));
        assertEquals("1002", m.get("publish_uid"));
        assertEquals("chat_list", HttpCallbackHandler.getPagename("callback://chat_list"));
    }

    @Test
    public void jsonDataBecomesTextExtrasAndUnknownNamesStartNothing() throws Exception {
        WebPage p = new WebPage("1001");
        IntentHelperFacade.getInstance().startActivity(p.web, "chat_box", "{\"chat_uid\":1002,\"o\":{\"a\":1}}", null);
        Intent chat = shadowOf(p.web).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("chat_uid"));
        assertEquals("{\"a\":1}", chat.getStringExtra("o"));
        assertEquals("web", chat.getStringExtra(com.conts.StringPools.mFromKey));

        IntentHelperFacade.getInstance().startActivity(p.web, "no_such_page", "{\"a\":1}", null);
        assertNull(shadowOf(p.web).getNextStartedActivity());
    }

    @Test
    public void notificationPageNamesOpenTheirScreens() throws Exception {
        WebPage p = new WebPage("1001"); // the app is running
        Intent visit = HttpCallbackHandler.getNotifyIntent(p.web, "visit");
        assertEquals(Home.class.getName(), visit.getComponent().getClassName());
        assertEquals("visit", visit.getStringExtra("To"));
        Intent chat = HttpCallbackHandler.getNotifyIntent(p.web, "chat_box?chat_uid=1002");
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("notify_uri").endsWith("://chat_box?chat_uid=1002"));

        p.web.finish();
        shadowOf((android.app.ActivityManager) AppHost.app().getSystemService(Activity.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.<android.app.ActivityManager.RunningTaskInfo>emptyList());
        Intent cold = HttpCallbackHandler.getNotifyIntent(AppHost.app(), "chat_box");
        assertEquals(Splash.class.getName(), cold.getComponent().getClassName());
    }

    @Test
    public void closeScriptRunsWhenTheOpenedPageCloses() throws Exception {
        WebPage p = new WebPage("1001");
        p.bridge.open("{\"pageName\":\"web\",\"data\":{\"url\":\"" + WebPage.PAGE + "?n=2\"},"
                + "\"closeFunc\":\"reloadList\",\"closeArg\":\"7\"}");
        Intent next = shadowOf(p.web).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), next.getComponent().getClassName());
        assertEquals("reloadList", FuncHelperComm.closeFunc);
        Activity second = p.host.start(next);
        p.host.screens.get(0).pause().stop();
        second.finish();
        p.host.screens.get(0).restart().start().resume();
        assertEquals("javascript:reloadList('7')", p.awaitJs("reloadList"));
        assertNull(FuncHelperComm.closeFunc);
    }
}
