package com.caltatec;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

/**
 * Does the host's part for the tests and the start command: runs the backend replacement, starts the
 * manifest's launcher, follows the activities the app starts, and reads what a screen shows.
 */
public class AppHost {

    private static final String HOST = System.getProperty("backend.host", "127.0.0.1");
    private static Backend backend;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /** The backend replacement on port 80 of the address the hosts file names (once per JVM). */
    public static synchronized Backend backend() throws IOException {
        if (backend == null) {
            try {
                backend = new Backend(HOST, 80).start();
            } catch (BindException alreadyRunning) {
                backend = new Backend(HOST, 0);
            }
        }
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity the manifest names, as the home screen would. */
    public Activity launch() throws Exception {
        backend();
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(i);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
        screens.add(ac);
        return ac.get();
    }

    /** Lets time pass on the main looper and background work finish. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + Math.max(millis, 50);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** The newest screen; starts the activity it asked for, if any, and returns that one. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** Follows started activities until none is started within the time given. */
    public Activity settle(Activity a, long millis) throws Exception {
        Activity cur = a;
        while (true) {
            idle(millis);
            Activity next = follow(cur);
            if (next == null) {
                return cur;
            }
            cur = next;
        }
    }

    /** The text of every visible TextView (buttons included) of the screen. */
    public static List<String> visibleText(Activity a) {
        List<String> out = new ArrayList<String>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
