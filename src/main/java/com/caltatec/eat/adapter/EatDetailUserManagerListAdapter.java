/*
 * Binds the users who joined an event into rows showing avatar, nickname, distance, time and an
 * age badge coloured by sex. The constructor keeps a reference to the caller's list, not a copy
 * made here, and every bound value and click handler reads that list by index. Tapping the avatar
 * opens a web profile for the joined user. Tapping the row fills a shared static chat entity and
 * opens chat, and tapping the phone field opens a call dialog.
 */
package com.caltatec.eat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.EatDetailUserEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.eltevan.baidu.LbsManager;
import com.util.Phone;

import java.util.ArrayList;

public class EatDetailUserManagerListAdapter extends BaseAdapter {

	private Activity mAct;
	private ArrayList<EatDetailUserEntity> mNewItems;
	private boolean showViewFlag;
	private LayoutInflater mInflater;

	public EatDetailUserManagerListAdapter(Activity mAct, ArrayList<EatDetailUserEntity> mList) {
		this.mAct = mAct;
		mNewItems = mList;
		initShowViewStatus(showViewFlag);
		mInflater = LayoutInflater.from(mAct);
	}

	@Override
	public int getCount() {
		return null == mNewItems ? 0 : mNewItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One holder field is shared across getView calls and only holds the holder of the row
	 * currently being bound.
	 */
	ViewHolder holder;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A recycled row carries its holder in its tag, so findViewById runs once per inflated
		// row.
		if (view == null) {
			view = mInflater.inflate(R.layout.eat_detail_user_item, null);
			holder = new ViewHolder();
			holder.mAvatar = (AsyncImageView) view.findViewById(R.id.mAvatar);
			holder.mUserNickName = (TextView) view.findViewById(R.id.mUserNickName);
			holder.mUserSex = (TextView) view.findViewById(R.id.mUserSex);
			holder.mUserDes = (TextView) view.findViewById(R.id.mUserDes);
			holder.mUserTime = (TextView) view.findViewById(R.id.mUserTime);
			holder.mUserCallPhone = (TextView) view.findViewById(R.id.mUserCallPhone);
			holder.gray_gap = view.findViewById(R.id.gray_gap);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.mAvatar.setDefaultImageResource(R.drawable.no_avatar_2x);
		holder.mAvatar.setUrl(mNewItems.get(position).face_url);
		// position is final and captured, so at click time the handler reads whatever entry the
		// list holds at that index then.
		holder.mAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreenManager.showWeb(mAct, "http://mapi.app.example/home/index?uid=" + mNewItems.get(position).join_uid, null, false);
			}
		});
		
		// The divider gap is hidden on the last row. With 3 items, rows 0 and 1 show it and row 2
		// hides it, and a single item hides it too. Each multi-item branch sets visibility
		// explicitly so a recycled row does not keep another row's state.
		if (mNewItems.size() == 1) {
			holder.gray_gap.setVisibility(View.GONE);
		}
		
		if (mNewItems.size() > 1) {
			if (position == mNewItems.size() - 1) {
				holder.gray_gap.setVisibility(View.GONE);
			} else {
				holder.gray_gap.setVisibility(View.VISIBLE);
			}
		}
		
		holder.mUserNickName.setText(mNewItems.get(position).nickname);
		// long_lat is "longitude,latitude"
		String tempStr = mNewItems.get(position).long_lat;
		
		// A null or empty value hides the distance line. Otherwise the value is split on the comma
		// and the second field is passed first, so "116.4,39.9" calls getPointDistance(39.9,
		// 116.4). A value with no comma throws on str[1].
		if (!TextUtils.isEmpty(tempStr)) {
			String[] str = tempStr.split(",");
	
			String disStr = LbsManager.getPointDistance(Double.valueOf(str[1]), Double.valueOf(str[0]));
			
			// A blank result, or a result equal to the one literal compared here, also hides the
			// line, so only a usable distance is shown.
			if (!TextUtils.isEmpty(disStr) && !TextUtils.equals(disStr, "未知")) {
				
				holder.mUserDes.setVisibility(View.VISIBLE);
				
				holder.mUserDes.setText(disStr);
			} else {
				holder.mUserDes.setVisibility(View.GONE);
			}
		} else {
			holder.mUserDes.setVisibility(View.GONE);
		}
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toChatPage(
						mNewItems.get(position).event_id,
						mNewItems.get(position).publish_uid,
						mNewItems.get(position).join_uid);
			}
		});
		holder.mUserTime.setText(mNewItems.get(position).show_time);

		Drawable rightDrawable;
		// Only sex 1 and 2 set the badge. Other values clear it.
		switch (mNewItems.get(position).sex) {
		case 1:
			// setCompoundDrawables draws a drawable only within its bounds, so the bounds are set
			// to its minimum size first. The 10 px padding separates the age text from the icon.
			rightDrawable = mAct.getResources().getDrawable(R.drawable.eat_list_man);
			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());

			holder.mUserSex.setBackgroundResource(R.drawable.eat_boy_bg);
			holder.mUserSex.setText(mNewItems.get(position).age);
			holder.mUserSex.setCompoundDrawables(null, null, rightDrawable, null);
			holder.mUserSex.setCompoundDrawablePadding(10);
			break;
		case 2:
			rightDrawable = mAct.getResources().getDrawable(R.drawable.eat_list_women);
			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());

			holder.mUserSex.setBackgroundResource(R.drawable.eat_girl_bg);
			holder.mUserSex.setText(mNewItems.get(position).age);
			holder.mUserSex.setCompoundDrawables(null, null, rightDrawable, null);
			holder.mUserSex.setCompoundDrawablePadding(10);
			break;
		default:
			holder.mUserSex.setBackgroundResource(0);
			holder.mUserSex.setText("");
			holder.mUserSex.setCompoundDrawables(null, null, null, null);
			break;
		}

		holder.mUserCallPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Phone.showCallDialog(mNewItems.get(position).phone_number, mAct);
			}
		});

		return view;
	}

	static class ViewHolder {
		AsyncImageView mAvatar;
		TextView mUserNickName;
		TextView mUserSex;
		TextView mUserDes;
		TextView mUserTime;
		TextView mUserCallPhone;
		View gray_gap;
	}

	/**
	 * Replaces the static MyApp.mListEntity with a fresh entity before starting Chat. The Intent
	 * carries no extras, so this static field is the only chat target prepared here. event_type is
	 * always 1 from this adapter.
	 */
	protected void toChatPage(String event_id, String publish_uid, String chat_uid) {
		MyApp.mListEntity = new ChatListEntity();

		MyApp.mListEntity.event_id = event_id;
		MyApp.mListEntity.publish_uid = publish_uid;
		MyApp.mListEntity.chat_uid = chat_uid;
		MyApp.mListEntity.event_type = 1;
		
		Intent intent = new Intent(mAct, Chat.class);
		mAct.startActivity(intent);
	}
	
	/**
	 * Only stores the flag. The constructor passes the field's own default, false.
	 */
	public void initShowViewStatus(boolean showViewFlag) {
		this.showViewFlag = showViewFlag;
	}
}
