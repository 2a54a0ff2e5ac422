/*
 * Binds the user's own published events into rows with an image, time, view and sign-up counts, a
 * payment label and an intro. Each row is first reset to normal colours and icons, then switched
 * to grey variants when is_overdue is 1, so a recycled row never keeps an earlier row's look.
 * Counts above zero get their digits enlarged with a size span. The description line joins the
 * label chosen by who_pay with an overdue marker.
 */
package com.caltatec.eat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.EatMyPubEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;

import java.util.List;

/**
 * 我的活动
 */
public class EatMyPubAdapter extends BaseAdapter {
	private static final String TAG = "EatMyPubAdapter";
	private List<EatMyPubEntity> mEvents;
	private Context mEvent;

	public EatMyPubAdapter(Context mContext, List<EatMyPubEntity> list) {
		mEvent = mContext;
		mEvents = list;
	}

	@Override
	public int getCount() {
		return null == mEvents ? 0 : mEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return mEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is reused only if it already carries a holder tag. Otherwise a fresh row is
		// inflated with the parent passed and attachToRoot false, so its layout params come from
		// the parent.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mEvent).inflate(R.layout.item_eat_mypub, parent, false);
			
			holder.mAvatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);

			holder.mEatShopName = (TextView) convertView.findViewById(R.id.mEatShop);
			holder.mEatPubDes = (TextView) convertView.findViewById(R.id.mEatDes);
			holder.mEatPubTime = (TextView) convertView.findViewById(R.id.mEatPubTime);
			
			holder.mEatPubDesTxt = (TextView) convertView.findViewById(R.id.mEatPubDesTxt);
			
			holder.mEatPubNoName = convertView.findViewById(R.id.mEatPubNoName);
			
			holder.mPublicSeeStatusTxt = (TextView) convertView.findViewById(R.id.mPublicSeeStatusTxt);
			holder.mPublicJoinStatusTxt = (TextView) convertView.findViewById(R.id.mPublicJoinStatusTxt);

			convertView.setTag(holder);
		}

		holder.mAvatar.setUrl(mEvents.get(position).img_path);
		
		// Default black text and normal icons are applied on every bind. The overdue block below
		// overrides them.
		holder.mEatPubTime.setTextColor(Color.parseColor("#000000"));
		holder.mEatPubTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.time2x, 0, 0, 0);
		holder.mPublicSeeStatusTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eat_see2, 0, 0, 0);
		holder.mPublicJoinStatusTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eat_join2, 0, 0, 0);
		
		
		//过期
		if (mEvents.get(position).is_overdue == 1) {
			holder.mEatPubTime.setTextColor(Color.parseColor("#B0B0B0"));
			holder.mEatPubTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.time2x1, 0, 0, 0);
			holder.mPublicSeeStatusTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eat_see1, 0, 0, 0);
			holder.mPublicJoinStatusTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eat_join1, 0, 0, 0);
		}
		
		// Hidden first on every bind and shown only for rows with is_hide_identity 1.
		holder.mEatPubNoName.setVisibility(View.GONE);
		if (mEvents.get(position).is_hide_identity == 1) {
			holder.mEatPubNoName.setVisibility(View.VISIBLE);

			// 过期
			if (mEvents.get(position).is_overdue == 1) {
				holder.mEatPubNoName.setBackgroundResource(R.drawable.niming_2);
			}
		}
		
		// event_time is treated as seconds. It is multiplied by 1000 into milliseconds, formatted
		// as yyyy-MM-dd HH:mm, then passed to getFutureStrOther with the same pattern.
		holder.mEatPubTime.setText(TimeHelper.getFutureStrOther(TimeHelper.convertMilliSeconds2TimeStr(Long.valueOf(mEvents.get(position).event_time) * 1000, "yyyy-MM-dd HH:mm"),"yyyy-MM-dd HH:mm"));

		// The span covers everything except the three-character suffix. A count of 12 gives a
		// five-character string, so characters 0 to 2, the digits, are enlarged by 1.5. Zero or
		// less shows plain text with a space before the suffix and no span.
		if (mEvents.get(position).visit_count > 0) {
			String tempStr = mEvents.get(position).visit_count + "次浏览";
			SpannableString sps = new SpannableString(tempStr);

			TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0, tempStr.length() - 3);
			holder.mPublicSeeStatusTxt.setText(sps);
		} else {
			holder.mPublicSeeStatusTxt.setText(mEvents.get(position).visit_count + " 次浏览");
		}

		// Same rule as the view count, so 7 sign-ups make a four-character string with only the
		// first character enlarged.
		if (mEvents.get(position).join_total > 0) {
			String tempStr = mEvents.get(position).join_total + "人报名";
			SpannableString sps = new SpannableString(tempStr);

			TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0, tempStr.length() - 3);
			holder.mPublicJoinStatusTxt.setText(sps);
		} else {
			holder.mPublicJoinStatusTxt.setText(mEvents.get(position).join_total + " 人报名");
		}
		
		// A null or empty intro hides the line rather than leaving an empty gap.
		if (TextUtils.isEmpty(mEvents.get(position).intro)) {
			holder.mEatPubDesTxt.setVisibility(View.GONE);
		} else {
			holder.mEatPubDesTxt.setVisibility(View.VISIBLE);
			holder.mEatPubDesTxt.setText(mEvents.get(position).intro);
		}

		Trace.i(TAG, "mEvents.get(position).intro: " + mEvents.get(position).intro);
		Trace.i(TAG, "mEvents.get(position).shop_name: " + mEvents.get(position).shop_name);
		
		// Both lines are reset to black here because the overdue branch below greys them and rows
		// are recycled.
		holder.mEatPubDes.setTextColor(Color.parseColor("#000000"));
		holder.mEatShopName.setTextColor(Color.parseColor("#000000"));
		StringBuilder b = new StringBuilder();
		// Values 0 to 3 each pick one label. Any other value leaves the builder empty, so an
		// overdue row then reads only the separator and the marker.
		switch (mEvents.get(position).who_pay) {
		case 0:
			b.append("我请客");
			break;
		case 1:
			b.append("AA");
			break;
		case 2:
			b.append("你请客");
			break;
		case 3:
			b.append("当然你请客");
			break;
		}
		
		//过期
		if (mEvents.get(position).is_overdue == 1) {
			b.append(" | ");
			b.append("已过期");
			
			holder.mEatPubDes.setTextColor(Color.parseColor("#8d8d8d"));
			
			holder.mEatShopName.setTextColor(Color.parseColor("#8d8d8d"));
		}
		
		holder.mEatPubDes.setText(b.toString());
		holder.mEatShopName.setText(mEvents.get(position).shop_name);

		return convertView;
	}

	static class ViewHolder {
		public AsyncImageView mAvatar;
		
		public TextView mEatShopName;
		public TextView mEatPubDes;
		public TextView mEatPubTime;
		public TextView mEatPubDesTxt;
		public View mEatPubNoName;
		
		public TextView mPublicSeeStatusTxt;
		public TextView mPublicJoinStatusTxt;
		TextView mName;
		TextView mTitle;
		TextView mDateValue;
		TextView mAddrValue;
		TextView mEventNote;
		TextView mMoneyValue;
		RelativeLayout mHostLayout;
		LinearLayout mGetInLayout;
		View mGive;
		View mGet;
		// 打赏金额
		TextView mAddMoney;
		// 年龄性别
		TextView mAgeSex;
	}
}
