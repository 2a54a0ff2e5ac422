/*
 * Binds a list of Date records to rows of the item_date layout. getView inflates a row only when
 * no recycled view is passed in, and caches its subviews in a ViewHolder stored as the view's tag.
 * Each bind first resets every optional view to hidden or its default background, then turns on
 * what the current record needs, so a recycled row never keeps the previous record's badges. Money
 * text is colored from mCon.mFragmentDate.mTitle.money_color, so that object must be loaded before
 * rows of type 1 or 2 are drawn. Tapping the avatar either opens the publisher's home page or
 * shows a toast, depending on is_jump_home.
 */
package com.caltatec.main.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.entity.Date;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.main.Home;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.TimeHelper;

import java.util.List;

public class DateAdapter extends BaseAdapter {

	/**
	 * Home screen used as the inflation context, as the source of the money colors, and as the
	 * context for the web screen and toast on avatar taps.
	 */
	private Home mCon;

	private LayoutInflater inflater;

	/**
	 * Holds the caller's list by reference, so changes the caller makes appear on the next redraw.
	 */
	private List<Date> mItems;

	public static boolean mBusy = false;

	/**
	 * Shared across calls and reassigned on every getView, so it only refers to the row being
	 * bound in the current call.
	 */
	private ViewHolder holder;

	public DateAdapter(Home pContext, List<Date> mDynamicItems) {
		this.mCon = pContext;
		inflater = LayoutInflater.from(pContext);
		mItems = mDynamicItems;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, which keeps getItem and getView from being asked to index
		// it.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.item_date, null);

			holder.mDateSexBg = v.findViewById(R.id.mDateSexBg);
			holder.mGet = v.findViewById(R.id.mGet);
			holder.mGive = v.findViewById(R.id.mGive);
			holder.mName = (TextView) v.findViewById(R.id.mName);
			holder.mAddMoney = (TextView) v.findViewById(R.id.mAddMoney);
			holder.mAgeSex = (TextView) v.findViewById(R.id.mAgeSex);
			holder.mTitle = (TextView) v.findViewById(R.id.mTitle);
			holder.mDateValue = (TextView) v.findViewById(R.id.mDateValue);
			holder.mDistanceTime = (TextView) v.findViewById(R.id.mDistanceTime);
			holder.mAddrValue = (TextView) v.findViewById(R.id.mAddrValue);
			holder.mDetailValue = (TextView) v.findViewById(R.id.mDetailValue);
			holder.mActImg = (AsyncImageView) v.findViewById(R.id.mActImg);
			holder.mAvatar = (AsyncImageView) v.findViewById(R.id.mAvatar);
			holder.mBgLayout = (RelativeLayout) v.findViewById(R.id.mBgLayout);
			holder.mVipView = v.findViewById(R.id.mVipView);
			holder.mCatchFriend = (TextView) v.findViewById(R.id.mCatchFriend);
			holder.mDateHotIcon = (TextView) v.findViewById(R.id.mDateHotIcon);
			holder.mDateVipIcon = (TextView) v.findViewById(R.id.mDateVipIcon);

			// Storing the holder as the tag lets later binds of this recycled row skip the
			// findViewById lookups.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Hidden first because a recycled row may still show the previous record's icon; for
		// example, a row last bound to is_vip 1 and now bound to is_vip 0 stays hidden.
		holder.mDateVipIcon.setVisibility(View.GONE);
		if (mItems.get(position).is_vip == 1) {
			holder.mDateVipIcon.setVisibility(View.VISIBLE);
		}
		
		holder.mDateHotIcon.setVisibility(View.GONE);
		if (mItems.get(position).is_hot == 1) {
			holder.mDateHotIcon.setVisibility(View.VISIBLE);
		}

		// Default background and hidden badge are restored before the branch, and is_top is
		// checked first, so a record with both is_top and event_group equal to 1 gets the top
		// badge.
		holder.mBgLayout.setBackgroundResource(R.drawable.diary_bg);
		holder.mVipView.setVisibility(View.GONE);
		if (mItems.get(position).is_top == 1) {
			holder.mVipView.setVisibility(View.VISIBLE);
			holder.mVipView.setBackgroundResource(R.drawable.activity_36_v1_2x);

			holder.mBgLayout.setBackgroundResource(R.drawable.activity_37_v1_2x);
		} else if (mItems.get(position).event_group == 1) {
			holder.mVipView.setVisibility(View.VISIBLE);
			holder.mVipView.setBackgroundResource(R.drawable.marry);

			holder.mBgLayout.setBackgroundResource(R.drawable.activity_37_v1_2x);
		}

		// All three views start hidden, so a type other than 1 or 2 shows none of them, and a type
		// with empty money shows only its icon.
		holder.mGet.setVisibility(View.GONE);
		holder.mGive.setVisibility(View.GONE);
		holder.mAddMoney.setVisibility(View.GONE);
		switch (Integer.parseInt(mItems.get(position).type)) {
		case 1:
			holder.mGet.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mItems.get(position).money)) {
				holder.mAddMoney.setVisibility(View.VISIBLE);
				// The money is wrapped in a font tag carrying the type_1 color, and Html.fromHtml
				// turns that tag into colored text.
				holder.mAddMoney.setText(Html.fromHtml("<font color=\"" + mCon.mFragmentDate.mTitle.money_color.type_1 + "\">" + mItems.get(position).money + "</font>"));
			}
			break;

		case 2:
			holder.mGive.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mItems.get(position).money)) {
				holder.mAddMoney.setVisibility(View.VISIBLE);
				holder.mAddMoney.setText(Html.fromHtml("<font color=\"" + mCon.mFragmentDate.mTitle.money_color.type_2 + "\">" + mItems.get(position).money + "</font>"));
			}
			break;
		}

		holder.mName.setText(mItems.get(position).nickname);

		// Sex 1 and 2 pick their own background pair; any other value clears both backgrounds with
		// resource 0.
		switch (mItems.get(position).sex) {
		case 1:
			holder.mDateSexBg.setBackgroundResource(R.drawable.activity_top2_v1_2x);
			holder.mAgeSex.setBackgroundResource(R.drawable.pub_boy_v1_2x);
			break;

		case 2:
			holder.mDateSexBg.setBackgroundResource(R.drawable.activity_top1_v1_2x);
			holder.mAgeSex.setBackgroundResource(R.drawable.pub_girl_v1_2x);
			break;

		default:
			holder.mDateSexBg.setBackgroundResource(0);
			holder.mAgeSex.setBackgroundResource(0);
			break;
		}

		holder.mAgeSex.setText(String.valueOf(mItems.get(position).age));
		holder.mTitle.setText(String.valueOf(mItems.get(position).event_title));

		holder.mCatchFriend.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mItems.get(position).allow_take_friend)) {
			holder.mCatchFriend.setVisibility(View.VISIBLE);
			holder.mCatchFriend.setText(String.valueOf(mItems.get(position).allow_take_friend));
		}

		holder.mDateValue.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mItems.get(position).content_first)) {
			holder.mDateValue.setVisibility(View.VISIBLE);
			holder.mDateValue.setText(mItems.get(position).content_first);
		}

		holder.mAddrValue.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mItems.get(position).content_second)) {
			holder.mAddrValue.setVisibility(View.VISIBLE);
			holder.mAddrValue.setText(mItems.get(position).content_second);
		}

		holder.mDetailValue.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mItems.get(position).intro)) {
			holder.mDetailValue.setVisibility(View.VISIBLE);
			holder.mDetailValue.setText(mItems.get(position).intro);
		}

		holder.mAvatar.setUrl(mItems.get(position).face_url);
		// The publisher uid rides on the avatar's tag; the click handler reads it back from the
		// clicked view to build the page address.
		holder.mAvatar.setTag(mItems.get(position).publish_uid);

		// A new listener is set on each bind, replacing the recycled row's old one and capturing
		// this call's position.
		holder.mAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(IntPools.getAlphaAnim());
				// 是否可以跳到首页
				if (mItems.get(position).is_jump_home == 1) {
					ScreenManager.showWeb(mCon, "http://mapi.example/home/index?uid=" + v.getTag().toString(), null, false);
				} else {
					Trace.showShortToast(ParamInit.getHideToast(mCon));
				}
			}
		});

		holder.mActImg.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mItems.get(position).img_url)) {
			holder.mActImg.setVisibility(View.VISIBLE);
			holder.mActImg.setUrl(mItems.get(position).img_url);
		}

		// When a distance is present it is placed before the relative time with two spaces
		// between, for example "2km" followed by two spaces and the time text.
		if (!TextUtils.isEmpty(mItems.get(position).distance)) {
			holder.mDistanceTime.setText(mItems.get(position).distance + "  " + TimeHelper.getTimeRule1(mItems.get(position).add_time));
		} else {
			holder.mDistanceTime.setText(TimeHelper.getTimeRule1(mItems.get(position).add_time));
		}

		return v;

	}

	/**
	 * Per-row cache of subview references, created once at inflation and kept as the row's tag.
	 */
	static class ViewHolder {

		/* 动态组件 */
		public LinearLayout voice_ico;

		ImageView mDynamicImg;

		public TextView mEventDateTitle; // 动态标题

		AsyncImageView mAvatar; // 头像

		TextView mName; // 名称

		TextView mAgeSex; // 年龄

		View mDateSexBg; // 性别背景

		View mGet;

		View mGive;

		TextView mAddMoney;

		public TextView mTitle; // 标题

		public TextView mDateValue; // 时间段

		public TextView mAddrValue; // 活动地点

		public TextView mDistanceTime; // 发布时间

		public TextView mDetailValue; // 其他信息

		public View item_bottom; // 动态底部

		public View item_background; // 动态背景区域

		public View lbs_ico; // LBS图标

		TextView lbs_with; // LBS签到

		AsyncImageView mActImg; // 主题图片

		RelativeLayout mBgLayout;

		View mVipView;

		TextView mCatchFriend;

		public TextView mDateHotIcon;

		TextView mDateVipIcon;

	}
	
}
