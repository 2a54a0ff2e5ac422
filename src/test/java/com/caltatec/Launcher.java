package com.caltatec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The start command (see README): the backend replacement, then the manifest's launcher under
 * Robolectric; prints each screen reached and its visible text. On a first start that is the
 * Splash, the three guide pages (paged through, then "enter" tapped, as a user does) and Login.
 * Not a test (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // A first start in a new process: no first-run flags kept from tests run before in this JVM.
        java.lang.reflect.Field guide0 = com.caltatec.login.factory.GuideHelper.class.getDeclaredField("mHelper");
        guide0.setAccessible(true);
        guide0.set(null, null);
        AppHost host = new AppHost();
        Activity a = host.launch();
        print(a);
        AppHost.idle(2000);
        ViewPager guide = (ViewPager) a.findViewById(R.id.mGuidePager);
        if (guide != null && guide.getVisibility() == View.VISIBLE) {
            for (int page = 0; page < guide.getAdapter().getCount(); page++) {
                guide.setCurrentItem(page, false);
                AppHost.idle(200);
                // The page shown (the pager keeps its neighbours laid out beside it).
                Object shown = guide.getAdapter().instantiateItem(guide, page);
                System.out.println("== screen: " + a.getClass().getName() + " guide page " + (page + 1));
                printTexts(((android.support.v4.app.Fragment) shown).getView());
            }
            a.findViewById(R.id.mEnterNext).performClick();
        }
        Activity cur = a;
        for (int step = 0; step < 10; step++) {
            Activity next = host.follow(cur);
            if (next == null) {
                break;
            }
            AppHost.idle(2000);
            print(next);
            cur = next;
        }
    }

    private static void print(Activity a) {
        System.out.println("== screen: " + a.getClass().getName());
        for (String t : AppHost.visibleText(a)) {
            System.out.println("   " + t);
        }
    }

    private static void printTexts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            System.out.println("   " + ((android.widget.TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
                printTexts(((android.view.ViewGroup) v).getChildAt(k));
            }
        }
    }
}
