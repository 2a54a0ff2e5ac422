/*
 * Creates a new gesture password: the user draws a pattern of at least 4 cells, then repeats it,
 * and the matching pattern is saved as a string under "PWD" before the activity finishes with
 * RESULT_OK. choosePattern carries the first drawing between the two onPatternDetected calls, and
 * clearAllStatus resets it after a too-short or mismatched drawing. Cancel returns
 * RESULT_CANCELED.
 */
package com.caltatec.pwd;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.db.XmlDB;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.solnevel.framework.util.Trace;
import com.obrora.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class LockSet extends AbstractActivity implements
		LockPatternView.OnPatternListener, OnClickListener {
	private static final String TAG = "LockSetupPage";

	/** 手势密码 */
	private  LockPatternView lockPatternView;

	private  Button mCancelBtn;

	private  TextView mPwdSetLogoTxt;

	/**
	 * First accepted drawing; it is null until one is given and again after any reset.
	 */
	private  List<LockPatternView.Cell> choosePattern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_set);
		findView();
	}

	private void findView() {
		mPwdSetLogoTxt = (TextView) findViewById(R.id.mPwdSetLogoTxt);
		mCancelBtn = (Button) findViewById(R.id.mCancelBtn);
		mCancelBtn.setOnClickListener(this);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
	}

	@Override
	public void onPatternStart() {

	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Under 4 cells is rejected with a red hint and the whole sequence restarts, even when a
		// first pattern is already held. For example, a 3-cell confirmation discards a 5-cell
		// first entry.
		if (pattern.size() < 4) {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mPwdSetLogoTxt.setText("最少连接4个点，请重新输入");
			mPwdSetLogoTxt.setTextColor(Color.parseColor("#ffff0000"));
			clearAllStatus();
		} else {
			if (choosePattern == null) {
				choosePattern = new ArrayList<LockPatternView.Cell>(pattern);
				Trace.i(TAG, "Pattern chosen");
				// Posting through the cancel button runs the step on the UI thread after 500 ms;
				// it readies the grid and switches the label to the white confirm prompt.
				mCancelBtn.postDelayed(new Runnable() {
					public void run() {
						lockPatternView.clearPattern();
						lockPatternView.enableInput();
						mPwdSetLogoTxt.setTextColor(Color.parseColor("#ffffffff"));
						mPwdSetLogoTxt.setText("请验证输入密码");
					}
				}, 500L);
			} else {
				if (choosePattern.equals(pattern)) {
					// Matching confirmation: after 500 ms save the pattern, report RESULT_OK with
					// the launch intent and close.
					mCancelBtn.postDelayed(new Runnable() {
						public void run() {
							mPwdSetLogoTxt.setText("手势密码设置成功");
							mPwdSetLogoTxt.setTextColor(Color.parseColor("#ffffffff"));
							XmlDB.getInstance(LockSet.this).saveKey(
									"PWD",LockPatternView.patternToString(choosePattern));
							setResult(RESULT_OK, getIntent());
							finish();
						}
					}, 500L);
				} else {
					// 两次输入不一致
					clearAllStatus();
					// State was reset just above, so the next drawing counts as a new first entry.
					mPwdSetLogoTxt.setText(R.string.mPwdDifferent);
					mPwdSetLogoTxt.setTextColor(Color.parseColor("#ffff0000"));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mCancelBtn:
			// An explicit cancel result lets the caller revert its toggle display.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 清空所有的状态
	 */
	public void clearAllStatus() {
		choosePattern = null;
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
	}
}
