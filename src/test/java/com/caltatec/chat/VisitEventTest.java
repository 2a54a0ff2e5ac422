package com.caltatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.api.intent.IntentHelperFacade;
import com.caltatec.AppHost;
import com.caltatec.R;
import com.caltatec.event.Event;
import com.caltatec.location.DeviceHost;
import com.caltatec.main.Home;
import com.caltatec.visit.Visit;
import com.caltatec.web.WebCommon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Visitors (both ways) and my events (published, joined, and a joined one's chat). */
@RunWith(RobolectricTestRunner.class)
public class VisitEventTest {

    private final AppHost host = new AppHost();

    @After
    public void endProcess() {
        ChatHost.freshProcess();
    }

    private Home home(String uid, String to) throws Exception {
        ChatHost.freshProcess();
        AppHost.session(uid);
        AppHost.device();
        DeviceHost.freshTaps();
        Home home = (Home) host.start(new Intent(AppHost.app(), Home.class).putExtra("To", to));
        AppHost.idle(1500);
        return home;
    }

    static int newVisits(String uid) throws Exception {
        int n = 0;
        for (JsonElement e : AppHost.backend().store.list("visits")) {
            JsonObject v = e.getAsJsonObject();
            n += uid.equals(v.get("uid").getAsString()) && v.has("is_new") && v.get("is_new").getAsInt() == 1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void visitorsAndWhomIVisited() throws Exception {
        // Wei's visitors (Lina's are what her home's strip shows to other tests).
        Home home = home("1002", "my_home");
        assertNotNull(home.mFragmentHome);
        home.findViewById(R.id.GoVisitPage).performClick();
        Activity visit = host.follow(home);
        assertTrue(visit instanceof Visit);
        AppHost.idle(1500);
        assertTrue(AppHost.visibleText(visit).toString(), AppHost.visibleText(visit).toString().contains("她于"));
        assertTrue(AppHost.visibleText(visit).contains("Lina"));
        assertEquals(0, newVisits("1002")); // listed: seen

        AppHost.idle(600);
        visit.findViewById(R.id.mGoTo).performClick();
        AppHost.idle(1500);
        assertTrue(AppHost.visibleText(visit).toString(), AppHost.visibleText(visit).toString().contains("访问了她的主页"));
        // A row opens that person's page.
        ListView list = (ListView) visit.findViewById(R.id.mList);
        AppHost.idle(600);
        String first = ((com.entity.VisitEntity) list.getAdapter().getItem(list.getHeaderViewsCount())).uid;
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent page = shadowOf(visit).getNextStartedActivity();
        assertEquals(WebCommon.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("uid=" + first));
    }

    @Test
    public void myEventsPublishedJoinedAndTheirChat() throws Exception {
        // The chat needs the user's own info, which the real sign-in fetches.
        ChatHost.freshProcess();
        Home home = (Home) host.loginToHome("lina@mail.example", "lina123");
        // Opened as a web page opens it (the page router's "my_event").
        IntentHelperFacade.getInstance().startActivity(home, "my_event", (java.util.Map<String, String>) null);
        Activity event = host.follow(home);
        assertTrue(event instanceof Event);
        AppHost.idle(2000);
        assertTrue(AppHost.visibleText(event).toString(), AppHost.visibleText(event).contains("周末看电影"));

        AppHost.idle(600);
        event.findViewById(R.id.mEventTa).performClick();
        AppHost.idle(2000);
        assertTrue(AppHost.visibleText(event).toString(), AppHost.visibleText(event).contains("咖啡品鉴"));
        ListView joined = ((Event) event).mFragmentEvent.mEventTAFragment.mListView;
        AppHost.idle(600);
        joined.performItemClick(null, 1, 0);
        Activity chat = host.follow(event);
        assertTrue(chat instanceof Chat);
        AppHost.idle(1500);
        assertEquals("咖啡品鉴", ((android.widget.TextView) chat.findViewById(R.id.mCEventTitle)).getText().toString());
        assertEquals("Mei", ((android.widget.TextView) chat.findViewById(R.id.mTitle)).getText().toString());
    }
}
