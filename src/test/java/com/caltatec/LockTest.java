package com.caltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.caltatec.main.Home;
import com.caltatec.pwd.LockReset;
import com.caltatec.pwd.LockScreen;
import com.caltatec.pwd.LockSet;
import com.caltatec.pwd.LockSwitcher;
import com.db.XmlDB;
import com.obrora.LockPatternView;

/** Gesture lock: LockSwitcher → LockSet stores a pattern; a return to the app shows LockScreen. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /** The cells of a pattern, 0-8 row by row; this one is the top row and the centre. */
    private static final int[] PATTERN = { 0, 1, 2, 4 };

    @Test
    public void patternSetInSwitcherLocksTheAppOnReturn() throws Exception {
        AppHost host = new AppHost();
        Activity switcher = host.start(new Intent(AppHost.app(), LockSwitcher.class));
        switcher.findViewById(R.id.mPwdTlgBtn).performClick();
        Intent asked = shadowOf(switcher).peekNextStartedActivityForResult().intent;
        Activity set = host.follow(switcher);
        assertTrue(set instanceof LockSet);

        draw(set, PATTERN);
        AppHost.idle(700);
        assertEquals("请验证输入密码", text(set, R.id.mPwdSetLogoTxt));
        draw(set, PATTERN);
        AppHost.idle(700);
        assertTrue(set.isFinishing());
        assertEquals("0124", XmlDB.getInstance(set).getKeyStringValue("PWD", ""));

        shadowOf(switcher).receiveResult(asked, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.mTimeModifyLayout).getVisibility());
        assertEquals(0, XmlDB.getInstance(switcher).getKeyIntValue("PWDI", -1));

        // The user leaves the app from this screen and comes back to it.
        ActivityController<? extends Activity> c = host.screens.get(0);
        c.pause().stop();
        c.restart().start().resume();
        Activity lock = host.follow(switcher);
        assertTrue(lock instanceof LockScreen);
        draw(lock, PATTERN);
        AppHost.idle(100);
        assertTrue(lock.isFinishing());
    }

    /** Home (a BaseActivity) locks too; the lock takes neither Back nor a wrong pattern. */
    @Test
    public void homeLocksAndTheLockRefusesBackAndAWrongPattern() throws Exception {
        XmlDB.getInstance(AppHost.app()).saveKey("PWD", "0124");
        AppHost.session("1001");
        AppHost host = new AppHost();
        Activity home = host.start(new Intent(AppHost.app(), Home.class));
        host.screens.get(0).pause().stop();
        host.screens.get(0).restart().start().resume();
        Activity lock = host.follow(home);
        assertTrue(lock instanceof LockScreen);
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        draw(lock, 0, 1, 2, 5);
        AppHost.idle(700);
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.lockpattern_error), ShadowToast.getTextOfLatestToast());
        draw(lock, PATTERN);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockSetRefusesAShortPatternAndASecondOneThatDiffers() throws Exception {
        AppHost host = new AppHost();
        Activity set = host.start(new Intent(AppHost.app(), LockSet.class));
        draw(set, 0, 1, 2);
        assertEquals("最少连接4个点，请重新输入", text(set, R.id.mPwdSetLogoTxt));
        draw(set, PATTERN);
        AppHost.idle(700);
        draw(set, 8, 7, 6, 4);
        assertEquals(set.getString(R.string.mPwdDifferent), text(set, R.id.mPwdSetLogoTxt));
        AppHost.idle(700);
        assertFalse(set.isFinishing());
        assertEquals("", XmlDB.getInstance(set).getKeyStringValue("PWD", ""));
    }

    @Test
    public void lockResetTakesTheOldPatternThenTheNewOneTwice() throws Exception {
        XmlDB.getInstance(AppHost.app()).saveKey("PWD", "0124");
        AppHost host = new AppHost();
        Activity switcher = host.start(new Intent(AppHost.app(), LockSwitcher.class));
        switcher.findViewById(R.id.mLockReset).performClick();
        Activity reset = host.follow(switcher);
        assertTrue(reset instanceof LockReset);
        draw(reset, 0, 1, 2, 5);
        AppHost.idle(700);
        assertTrue(ShadowToast.showedToast("旧密码输入错误"));
        draw(reset, PATTERN);
        AppHost.idle(700);
        assertEquals("请输入新的手势密码", text(reset, R.id.mPwdSetLogoTxt));
        draw(reset, 6, 7, 8, 5);
        AppHost.idle(700);
        draw(reset, 6, 7, 8, 5);
        AppHost.idle(700);
        assertTrue(reset.isFinishing());
        assertEquals("6785", XmlDB.getInstance(reset).getKeyStringValue("PWD", ""));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Drags a finger over the cells of the screen's pattern view, in order, and lifts it. */
    static void draw(Activity a, int... cells) {
        LockPatternView v = (LockPatternView) a.findViewById(R.id.lock_pattern);
        assertNotNull(v);
        assertTrue("pattern view not laid out", v.getWidth() > 0 && v.getHeight() > 0);
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = v.getPaddingLeft() + (cells[i] % 3) * w + w / 2;
            y = v.getPaddingTop() + (cells[i] / 3) * h + h / 2;
            touch(v, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        touch(v, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
