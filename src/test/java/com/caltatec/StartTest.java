package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caltatec.login.Login;
import com.caltatec.login.factory.GuideHelper;
import com.caltatec.main.Home;

/** Start: the launcher Splash, the first-run guide, and where a start leads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A new process: the guide helper reads the first-run flags afresh (Robolectric keeps statics). */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field f = GuideHelper.class.getDeclaredField("mHelper");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void firstStartShowsGuideThenLogin() throws Exception {
        int installs = AppHost.backend().store.list("installs").size();
        AppHost host = new AppHost();
        Activity splash = host.launch();
        AppHost.idle(2000);
        ViewPager guide = (ViewPager) splash.findViewById(R.id.mGuidePager);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.mSplashImg).getVisibility());
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2, false);
        AppHost.idle(200);
        splash.findViewById(R.id.mEnterNext).performClick();

        Activity login = host.settle(splash, 1000);
        assertTrue(login instanceof Login);
        assertTrue(splash.isFinishing());
        // /init answered: the phone/mail sign-in shows.
        assertEquals(View.VISIBLE, login.findViewById(R.id.mPhoneMailBtnL).getVisibility());
        assertEquals(installs + 1, AppHost.backend().store.list("installs").size());
        boolean shortcut = false;
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction());
        }
        assertTrue(shortcut);
    }

    /** The first start of a new version reports the install at once, naming the version before. */
    @Test
    public void firstStartAfterAnUpdateReportsTheInstall() throws Exception {
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).versionCode = 2;
        AppHost.app().getSharedPreferences("mPermanent", 0).edit().putInt("version", 1)
                .putInt("isFirstSendInstallInfo", 0).putInt("isGuideShow", 0).commit();
        int installs = AppHost.backend().store.list("installs").size();
        new AppHost().launch();
        AppHost.idle(2000);
        assertEquals(installs + 1, AppHost.backend().store.list("installs").size());
        assertEquals("1", AppHost.backend().store.list("installs").get(installs).getAsString());
    }

    @Test
    public void signedInUserStartsAtHomeWithoutGuide() throws Exception {
        new AppHost().loginToHome("13800000002", "wei123");
        int installs = AppHost.backend().store.list("installs").size();

        AppHost next = new AppHost();
        Activity splash = next.launch();
        AppHost.idle(2000);
        assertEquals(View.GONE, splash.findViewById(R.id.mGuidePager).getVisibility());
        Activity home = next.settle(splash, 1500);
        assertTrue(home instanceof Home);
        // The install was reported once, on the first start.
        assertEquals(installs, AppHost.backend().store.list("installs").size());
    }
}
