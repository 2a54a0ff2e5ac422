/*
 * Settings screen for the gesture password. A toggle starts LockSet (request 1) when nothing is
 * stored under "PWD" and otherwise offers to clear it; a reset row starts LockReset (request 2);
 * and two rows store the lock interval "PWDI" as 0 or 2. findView reads both keys to set the
 * toggle image, the visibility of the interval section and which arrow shows. onActivityResult
 * brings the display back in line with what the child screen did, since the toggle image is
 * switched before LockSet has saved anything.
 */
package com.caltatec.pwd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.db.XmlDB;
import com.caltatec.R;
import com.caltatec.activities.AbstractActivity;
import com.obrora.LockPatternView;

import java.util.List;

public class LockSwitcher extends AbstractActivity implements
		LockPatternView.OnPatternListener, OnClickListener {
	private static final String TAG = "LockSwitcher";

	private LockPatternView lockPatternView;
	private List<LockPatternView.Cell> lockPattern;

	/**
	 * Cached "PWD" value; it is read again from XmlDB on each toggle click and each child result
	 * instead of being relied on.
	 */
	private String pwd;

	/**
	 * Interval and reset section, visible only while a password is stored.
	 */
	private RelativeLayout mTimeModifyLayout;

	private RelativeLayout mLockNow;

	private RelativeLayout mLockTwoMin;

	private RelativeLayout mLockReset;

	private TextView mArrowNow;

	private TextView mArrowTwoM;
	/**
	 * 是否设置手势密码
	 */
	private Button mPwdTlgBtn;
	/**
	 * 返回
	 */
	private Button mBackBtn;

	private TextView mTitle;

	/**
	 * Lock interval from "PWDI": 0 marks the now row and 2 marks the two-minute row.
	 */
	int intervalT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_switcher);
		findView();
	}

	private void findView() {
		mTimeModifyLayout = (RelativeLayout) findViewById(R.id.mTimeModifyLayout);
		mArrowNow = (TextView) findViewById(R.id.mArrowNow);
		mArrowTwoM = (TextView) findViewById(R.id.mArrowTwoM);

		mPwdTlgBtn = (Button) findViewById(R.id.mPwdTlgBtn);
		mPwdTlgBtn.setOnClickListener(this);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText(R.string.mGesturePwdTitle);
		mTitle.setVisibility(View.VISIBLE);
		mLockReset = (RelativeLayout) findViewById(R.id.mLockReset);
		mLockReset.setOnClickListener(this);
		mLockNow = (RelativeLayout) findViewById(R.id.mLockNow);
		mLockNow.setOnClickListener(this);
		mLockTwoMin = (RelativeLayout) findViewById(R.id.mLockTwoMin);
		mLockTwoMin.setOnClickListener(this);

		pwd = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
		// -1 is the default when the key is absent, which falls into the last branch below and
		// hides both arrows.
		intervalT = XmlDB.getInstance(this).getKeyIntValue("PWDI", -1);

		if (TextUtils.isEmpty(pwd)) {
			mPwdTlgBtn.setBackgroundResource(R.drawable.pwd_off);
			mTimeModifyLayout.setVisibility(View.INVISIBLE);
		} else {
			mPwdTlgBtn.setBackgroundResource(R.drawable.pwd_on);
			mTimeModifyLayout.setVisibility(View.VISIBLE);
		}

		// For example, a stored 2 shows only mArrowTwoM, and any value other than 0 or 2 hides
		// both arrows.
		if (intervalT == 0) {
			mArrowNow.setVisibility(View.VISIBLE);
			mArrowTwoM.setVisibility(View.INVISIBLE);
		} else if (intervalT == 2) {
			mArrowNow.setVisibility(View.INVISIBLE);
			mArrowTwoM.setVisibility(View.VISIBLE);
		} else {
			mArrowNow.setVisibility(View.INVISIBLE);
			mArrowTwoM.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 清除密码
	 */
	protected void showPwdClearDlg() {
		// Confirming empties "PWD" and updates the toggle and section on the spot; the stored
		// interval is left as it is.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("清除密码")
				.setMessage("关闭后，将清除之前设置的手势密码。确定要关闭吗？")
				.setNegativeButton(R.string.mCancelStr, null)
				.setPositiveButton(R.string.mSureBtnMsg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								XmlDB.getInstance(LockSwitcher.this).saveKey("PWD", "");
								mTimeModifyLayout.setVisibility(View.INVISIBLE);
								mPwdTlgBtn.setBackgroundResource(R.drawable.pwd_off);
							}
						}).create();
		dialog.show();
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
		if (pattern.equals(lockPattern)) {
			finish();
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			Toast.makeText(this, R.string.lockpattern_error, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mPwdTlgBtn:
			// Reading storage rather than the field makes the choice reflect changes made by child
			// screens.
			pwd = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
			if (TextUtils.isEmpty(pwd)) {
				// The toggle shows on before any pattern exists; onActivityResult sets it back to
				// off if LockSet is cancelled and nothing was saved.
				mPwdTlgBtn.setBackgroundResource(R.drawable.pwd_on);
				intent = new Intent(this, LockSet.class);
				startActivityForResult(intent,1);
			} else {
				showPwdClearDlg();
			}
			break;
		case R.id.mLockNow:
			// The arrow and the stored value change together, so findView shows the same choice
			// the next time the screen opens.
			mArrowNow.setVisibility(View.VISIBLE);
			mArrowTwoM.setVisibility(View.INVISIBLE);
			//固定写入0吧，不管是否设置过
			XmlDB.getInstance(LockSwitcher.this).saveKey("PWDI", 0);
			break;
		case R.id.mLockTwoMin:
			mArrowNow.setVisibility(View.INVISIBLE);
			mArrowTwoM.setVisibility(View.VISIBLE);
			XmlDB.getInstance(LockSwitcher.this).saveKey("PWDI", 2);
			break;
		case R.id.mLockReset:
			// Request code 2 marks a reset; its RESULT_OK is handled the same way as a new
			// password.
			intent = new Intent(this, LockReset.class);
			startActivityForResult(intent,2);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled child, including LockReset's cancel, which sets no result, only matters if
		// "PWD" is still empty, in which case the toggle goes back to off.
		if (RESULT_CANCELED == resultCode) {
			pwd = XmlDB.getInstance(LockSwitcher.this).getKeyStringValue("PWD", "");
			if (TextUtils.isEmpty(pwd)) {
				mPwdTlgBtn.setBackgroundResource(R.drawable.pwd_off);
			}
		} else if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1:
			case 2:
				// A new or changed password resets the interval to 0: the now arrow shows, the
				// section becomes visible and "PWDI" is saved as 0.
				mArrowNow.setVisibility(View.VISIBLE);
				mArrowTwoM.setVisibility(View.INVISIBLE);
				mTimeModifyLayout.setVisibility(View.VISIBLE);
				//固定写入0吧，不管是否设置过
				XmlDB.getInstance(LockSwitcher.this).saveKey("PWDI", 0);
				break;

			default:
				break;
			}
		}
	}
}
