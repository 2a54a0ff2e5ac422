/*
 * Wraps a full-width drop-down popup that shows a description text and an optional button opening
 * a web page. The caller sets the public bottom_content and bottom_link_url fields, then calls
 * showAsDropDown, which reads them each time the popup opens. Tapping the button, or anywhere on
 * the popup's root view, closes it through dismiss.
 */
package com.caltatec.kiss;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.main.Home;
import com.util.PixelDpHelper;

public class KissWin {

	public PopupWindow mPopMenu;
	public String bottom_content;
	public String bottom_link_str;
	/**
	 * When null or empty, the verify section is hidden on the next showAsDropDown.
	 */
	public String bottom_link_url;
	public RelativeLayout mVideoVerifyLayout;
	public TextView mVideoDes;
	public Home mAct;
	public Button mOneImgBtn;
	public Button mMoreImgBtn;
	public Button mDrawBtn;
	public Button mYouGuessBtn;
	public Button mDiaryBtn;

	public KissWin(Activity act) {
		// The cast makes the constructor throw ClassCastException unless act is a Home.
		this.mAct = (Home) act;
		LayoutInflater mInflater = LayoutInflater.from(act);
		View mView = mInflater.inflate(R.layout.kisswin, null);
		mPopMenu = new PopupWindow(mView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gives the popup a background, which older Android versions need before outside touches
		// and the back key can close a focusable PopupWindow.
		mPopMenu.setBackgroundDrawable(new BitmapDrawable());
		RelativeLayout mKissWinLayout = (RelativeLayout) mView.findViewById(R.id.mKissWinLayout);
		mVideoVerifyLayout = (RelativeLayout) mKissWinLayout.findViewById(R.id.mVideoVerifyLayout);
		mVideoDes = (TextView) mKissWinLayout.findViewById(R.id.mVideoDes);
		TextView mVideoStr = (TextView) mKissWinLayout.findViewById(R.id.mVideoStr);
		mVideoStr.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mVideoStr.getPaint().setAntiAlias(true);

		Button mVideoVerifyBtn = (Button) mKissWinLayout.findViewById(R.id.mVideoVerifyBtn);
		mVideoVerifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenManager.showWeb(mAct, bottom_link_url, null, false);
				dismiss();
			}
		});

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mKissWinLayout.getLayoutParams();
		// Leaves a 20dp gap on each side of the content inside the full-width popup.
		param.setMargins(PixelDpHelper.dip2px(act, 20), 0, PixelDpHelper.dip2px(act, 20), 0);
		mKissWinLayout.setLayoutParams(param);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mPopMenu.setFocusable(true);
	}

	public void showAsDropDown(View anchor, int xoff, int yoff) {
		// Visibility is set again on every show, because an earlier show may have hidden the
		// section.
		mVideoVerifyLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(bottom_link_url)) {
			mVideoVerifyLayout.setVisibility(View.GONE);
		}
		// An empty bottom_content leaves whatever text the view already had, from the layout or a
		// previous show.
		if (!TextUtils.isEmpty(bottom_content)) {
			mVideoDes.setText(bottom_content);
		}
		mPopMenu.showAsDropDown(anchor, xoff, yoff);
	}

	public void dismiss() {
		// Does nothing once the host activity is finishing, so a click or caller running during
		// teardown does not touch the popup.
		if (mAct != null && !mAct.isFinishing()) {
			mPopMenu.dismiss();
		}
	}

}
