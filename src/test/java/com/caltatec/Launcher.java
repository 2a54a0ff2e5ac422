package com.caltatec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

/**
 * The start command (see README): the backend replacement, then the manifest's launcher under
 * Robolectric; prints each screen reached and its visible text. Not a test (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity a = host.launch();
        print(a);
        Activity cur = a;
        for (int step = 0; step < 10; step++) {
            AppHost.idle(2000);
            Activity next = host.follow(cur);
            if (next == null) {
                break;
            }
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
}
