/*
 * Fills a LinearLayout with one inflated avatar item per DateUser, showing a VIP badge where
 * is_vip is 1 and opening that user's home page in a web screen when the avatar is tapped. The
 * static initTopUserList does all of this from its own Context argument, so the stored instance
 * and its context play no part in it.
 */
package com.caltatec.visit.factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.conts.IntPools;
import com.entity.DateUser;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;

import java.util.ArrayList;

public class TopUserHelper {
	
	private Context mCon;
	/**
	 * Last created instance of TopUserHelper
	 */
	private static TopUserHelper mPhone;

	/**
	 * Create a new TopUserHelper and keep it as the current instance
	 */
	public static TopUserHelper getTUHelper(Context _con) {
		mPhone = new TopUserHelper(_con);
		return mPhone;
	}

	public TopUserHelper(Context _con) {
		this.mCon = _con;
	}

	public static void initTopUserList(final Context mCon, LinearLayout mLayout, ArrayList<DateUser> mUsers) {
		// A null or empty list returns before removeAllViews, so the layout keeps whatever it
		// showed before.
		if (mUsers == null || mUsers.size() <= 0) {
			return;
		}

		mLayout.removeAllViews();

		for (int i = 0; i < mUsers.size(); i++) {
			RelativeLayout _mHead = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.acts_head_item, null);
			View vip = _mHead.findViewById(R.id.mVipIcon);
			vip.setVisibility(View.GONE);
			if(mUsers.get(i).is_vip == 1){
				vip.setVisibility(View.VISIBLE);
			}
			AsyncImageView v = (AsyncImageView) _mHead.findViewById(R.id.mTop);
			v.setUrl(mUsers.get(i).face_url);
			// The uid tag is read back in onClick to build the page address.
			v.setTag(mUsers.get(i).uid);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.startAnimation(IntPools.getAlphaAnim());
					ScreenManager.showWeb(mCon, "http://mapi.app.example/home/index?uid="+v.getTag().toString(), null);
				}
			});
			mLayout.addView(_mHead);
		}
	}
}
