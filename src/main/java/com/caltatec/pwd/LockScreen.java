/*
 * Blocks the user until the gesture pattern stored under "PWD" is drawn. A matching drawing
 * finishes the activity; a wrong one is marked, a toast is shown, and the grid is cleared after
 * 500 ms for another try. The back key is consumed, so the screen cannot be dismissed that way,
 * and if no pattern is stored the activity finishes at once.
 */
package com.caltatec.pwd;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.db.XmlDB;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.obrora.LockPatternView;

import java.util.List;

public class LockScreen extends AbstractActivity implements
		LockPatternView.OnPatternListener {
	private static final String TAG = "LockActivity";

	private LockPatternView lockPatternView;
	private List<LockPatternView.Cell> lockPattern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String s = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
		// Null or empty means no password is set, so there is nothing to unlock and the screen
		// closes before any layout is loaded.
		if (s == null || s.length() == 0) {
			finish();
		} else {
			lockPattern = LockPatternView.stringToPattern(s);
			setContentView(R.layout.lock);
			lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
			lockPatternView.setOnPatternListener(this);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 屏蔽手机后退键
			// Returning true consumes the event before super sees it; every other key keeps its
			// default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");
	}

	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");
	}

	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");
	}

	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		Log.d(TAG, "onPatternDetected");
		// A match simply finishes, which uncovers whatever screen launched this one.
		if (pattern.equals(lockPattern)) {
			finish();
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			// The delay keeps the wrong-mode display visible for 500 ms before the grid is reset
			// for another attempt.
			lockPatternView.postDelayed(new Runnable() {
				public void run() {
					LockScreen.this.lockPatternView.clearPattern();
					LockScreen.this.lockPatternView.enableInput();
				}
			}, 500L);
			Toast.makeText(this, R.string.lockpattern_error,
					Toast.LENGTH_LONG).show();
		}
	}
}
