/*
 * Changes the stored gesture password in two stages: the user first draws the old pattern, which
 * must equal the one decoded from the "PWD" key, then draws a new pattern twice. The confirmed new
 * pattern is saved back under "PWD" and the screen finishes with RESULT_OK. The current stage is
 * not kept in a field but read from the prompt label's text, so onPatternDetected branches on
 * whatever findView or the delayed runnables last wrote there. A forget button offers instead to
 * wipe the password, clear the old account info and go home.
 */
package com.caltatec.pwd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.caltatec.login.factory.ParamUtil;
import com.solnevel.framework.util.Trace;
import com.obrora.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class LockReset extends AbstractActivity implements
		LockPatternView.OnPatternListener, OnClickListener {
	private static final String TAG = "LockActivity";

	private LockPatternView lockPatternView;
	/**
	 * Stored pattern decoded in onCreate; only the old-pattern stage compares drawings against it.
	 */
	private List<LockPatternView.Cell> lockPattern;
	/**
	 * First accepted new pattern, held as a copy of the drawn list; null means the next valid
	 * drawing is the first of the two new-pattern entries.
	 */
	private List<LockPatternView.Cell> choosePattern;
	Button mForgetBtn;
	TextView mPwdSetLogoTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String s = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
		// Only a null result closes the screen here; an empty stored value still goes on to
		// stringToPattern.
		if (s == null) {
			finish();
		} else {
			lockPattern = LockPatternView.stringToPattern(s);
			setContentView(R.layout.lock_reset);
			lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
			lockPatternView.setOnPatternListener(this);
			findView();
		}
	}

	private void findView() {
		mForgetBtn = (Button) findViewById(R.id.mForgetBtn);
		mForgetBtn.setOnClickListener(this);
		Button mCancelBtn = (Button) findViewById(R.id.mCancelBtn);
		mCancelBtn.setOnClickListener(this);
		mPwdSetLogoTxt = (TextView) findViewById(R.id.mPwdSetLogoTxt);
		// This exact text marks the old-pattern stage, because onPatternDetected compares the
		// label against it, so both strings must stay identical.
		mPwdSetLogoTxt.setText("请输入旧的手势密码");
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

		// The stage is chosen by label text: the "enter old gesture password" prompt means the old
		// pattern is being checked, and any other text means a new one is being entered.
		if (TextUtils.equals(mPwdSetLogoTxt.getText().toString(), "请输入旧的手势密码")) {
			if (pattern.equals(lockPattern)) {
				// After 500 ms the grid is cleared and the label switches to the new-pattern
				// prompt, which sends later detections into the else branch.
				lockPatternView.postDelayed(new Runnable() {
					public void run() {
						lockPatternView.clearPattern();
						lockPatternView.enableInput();
						mPwdSetLogoTxt.setText("请输入新的手势密码");
					}
				}, 500L);
				
			} else {
				// A mismatch keeps the old-pattern prompt, so the next drawing is checked against
				// the stored pattern again.
				lockPatternView.postDelayed(new Runnable() {
					public void run() {
						lockPatternView.clearPattern();
						lockPatternView.enableInput();
						mPwdSetLogoTxt.setText("请输入旧的手势密码");
						Trace.showShortToast("旧密码输入错误");
					}
				}, 500L);
			}
		} else {
			// New patterns under 4 cells are shown as wrong and any held first entry is dropped;
			// the label is untouched, so the stage stays the same. For example, 3 cells are
			// rejected and 4 are accepted.
			if (pattern.size() < 4) {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				clearAllStatus();
			} else {
				// First valid drawing: keep it, then after 500 ms clear the grid and ask the user
				// to draw it again to confirm.
				if (choosePattern == null) {
					choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
					Trace.i(TAG, "Pattern chosen");
					mPwdSetLogoTxt.postDelayed(new Runnable() {
						public void run() {
							lockPatternView.clearPattern();
							lockPatternView.enableInput();
							mPwdSetLogoTxt.setTextColor(Color
									.parseColor("#ffffffff"));
							mPwdSetLogoTxt.setText("请验证输入密码");
						}
					}, 500L);
				} else {
					// A second drawing equal to the first is saved after 500 ms in its string form
					// under "PWD", then RESULT_OK goes back to the caller and the screen closes.
					if (choosePattern.equals(pattern)) {
						mPwdSetLogoTxt.postDelayed(new Runnable() {
							public void run() {
								mPwdSetLogoTxt.setText("手势密码设置成功");
								mPwdSetLogoTxt.setTextColor(Color
										.parseColor("#ffffffff"));
								XmlDB.getInstance(LockReset.this).saveKey(
										"PWD",LockPatternView.patternToString(choosePattern));
								setResult(RESULT_OK, getIntent());
								finish();
							}
						}, 500L);
					} else {
						// 两次输入不一致
						clearAllStatus();
						// clearAllStatus has just reset choosePattern, so the next drawing starts
						// the two-entry sequence over. The red label still differs from the
						// old-pattern prompt, so the stage stays on the new pattern.
						mPwdSetLogoTxt.setText(R.string.mPwdDifferent);
						mPwdSetLogoTxt.setTextColor(Color
								.parseColor("#ffff0000"));
					}
				}
			}
		}
	}

	/**
	 * 清空所有的状态
	 */
	public void clearAllStatus() {
		// Dropping choosePattern returns the new-pattern stage to its first entry, and clearing
		// and re-enabling the grid readies it for the next drawing.
		choosePattern = null;
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel closes without calling setResult, so the caller receives RESULT_CANCELED,
		// Android's default result.
		case R.id.mCancelBtn:
			finish();
			break;
		case R.id.mForgetBtn:
			showPwdClearDlg();
			break;
		}
	}

	/**
	 * 清除密码
	 */
	protected void showPwdClearDlg() {
		// Confirming empties "PWD", clears the old account info and shows home, as the message
		// warns that clearing logs out the current account. The negative button only closes the
		// dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("清除密码")
				.setMessage("清除手势密码将退出当前账号，是否继续？")
				.setNegativeButton(R.string.mCancelStr, null)
				.setPositiveButton(R.string.mSureBtnMsg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								XmlDB.getInstance(LockReset.this).saveKey(
										"PWD", "");
								ParamUtil.getInstance().clearOldAccountInfo(
										MyApp.gApp);
								MyApp.gApp.showHome(LockReset.this);
							}
						}).create();
		dialog.show();
	}

}
