package com.caltatec.visit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.VisitEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.task.EmojParser;
import com.util.Phone;
import com.util.TimeHelper;

import java.util.ArrayList;

/**
 * Binds each VisitEntity to a visit_user_item row, reusing rows through a ViewHolder. The list is
 * the same one Visit passes in as mShowList, so changes Visit makes appear after
 * notifyDataSetChanged. getView reads Visit.mNowType to word each row's description. A third of
 * the screen width is stored for initLayoutParam.
 */
public class VisitAdapter extends BaseAdapter {

	private LayoutInflater		   mInflater;

	public EmojParser			   mEmojParser;

	private ArrayList<VisitEntity> mNewItems;

	private Visit				   mAct;

	/**
	 * A third of the screen width, for example 360 px on a screen 1080 px wide. initLayoutParam
	 * uses it as a row height.
	 */
	private int					   mWidth;
	private LinearLayout.LayoutParams	mParam;

	public VisitAdapter(Visit mAct, ArrayList<VisitEntity> mList) {
		this.mAct = mAct;
		// The adapter keeps a reference to the caller's list, so it shows whatever Visit puts into
		// that list.
		mNewItems = mList;
		mInflater = LayoutInflater.from(mAct);
		mEmojParser = new EmojParser(MyApp.gApp);
		mWidth = Phone.getPhone(mAct).getWidth();
		mWidth = mWidth / 3;
	}

	public void setListData(ArrayList<VisitEntity> list) {
		mNewItems = list;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, but getItem and getView do not check for null.
		return mNewItems == null ? 0 : mNewItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A new row is inflated and its child views are cached in the holder. A recycled row takes
		// its holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.visit_user_item, null);
			vh = new ViewHolder();
			vh.mAvatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
			vh.mVisitName = (TextView) convertView.findViewById(R.id.mName);
			vh.mVisitDes = (TextView) convertView.findViewById(R.id.mVisitDes);
			vh.mAgeSex = (TextView) convertView.findViewById(R.id.mAgeSex);
			vh.mWant = (TextView) convertView.findViewById(R.id.mWant);
			vh.mNewTip = (ImageView) convertView.findViewById(R.id.mNewTip);
			vh.mVipTipIcon = convertView.findViewById(R.id.mVipTipIcon);
			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}
		// The VIP and new badges are hidden first, so a recycled row does not keep badges from its
		// previous user.
		vh.mVipTipIcon.setVisibility(View.GONE);
		if (mNewItems.get(position).is_vip == 1) {
			vh.mVipTipIcon.setVisibility(View.VISIBLE);
		}
		vh.mNewTip.setVisibility(View.GONE);
		if (mNewItems.get(position).is_new == 1) {
			vh.mNewTip.setVisibility(View.VISIBLE);
		}
		vh.mVisitName.setText(String.valueOf(mNewItems.get(position).nickname));
		// sex 1 uses 他 and sex 2 uses 她; any other value clears the description and badge of a
		// recycled row. The wording follows the tab: on GoToType the user visited their page,
		// otherwise they visited yours.
		switch (mNewItems.get(position).sex) {
		case 1:
			if (mAct.mNowType == Visit.GoToType) {
				vh.mVisitDes.setText(TimeHelper.getTimeRule1(mNewItems.get(position).visit_time) + "访问了他的主页");
			}
			else {
				vh.mVisitDes.setText("他于" + TimeHelper.getTimeRule1(mNewItems.get(position).visit_time) + "访问了您的主页");
			}
			break;
		case 2:
			if (mAct.mNowType == Visit.GoToType) {
				vh.mVisitDes.setText(TimeHelper.getTimeRule1(mNewItems.get(position).visit_time) + "访问了她的主页");
			}
			else {
				vh.mVisitDes.setText("她于" + TimeHelper.getTimeRule1(mNewItems.get(position).visit_time) + "访问了您的主页");
			}
			break;
		default:
			vh.mVisitDes.setText("");
			break;
		}
		// The badge background follows sex. Resource 0 removes the background for any other value.
		switch (mNewItems.get(position).sex) {
		case 1:
			vh.mAgeSex.setBackgroundResource(R.drawable.pub_boy_v1_2x);
			break;
		case 2:
			vh.mAgeSex.setBackgroundResource(R.drawable.pub_girl_v1_2x);
			break;
		default:
			vh.mAgeSex.setBackgroundResource(0);
			break;
		}

		// String.valueOf shows a null title or age as the text "null".
		vh.mWant.setText(String.valueOf(mNewItems.get(position).want_title));
		vh.mAgeSex.setText(String.valueOf(mNewItems.get(position).age));
		// The default image is set on every bind, before the URL, so a recycled row does not show
		// the previous avatar while the new one loads.
		vh.mAvatar.setDefaultImageResource(R.drawable.no_avatar_2x);
		vh.mAvatar.setUrl(mNewItems.get(position).face);
		return convertView;
	}

	static class ViewHolder {
		AsyncImageView	mAvatar;
		TextView		mVisitName;
		TextView		mVisitDes;
		View			mVipTipIcon;
		ImageView		mNewTip;
		TextView		mWant;
		TextView		mAgeSex;
	}

	/**
	 * Every child of v must be a RelativeLayout, or the cast throws. Each child's height is set to
	 * mWidth, a third of the screen width.
	 */
	public void initLayoutParam(LinearLayout v) {
		RelativeLayout child;
		for (int i = 0; i < v.getChildCount(); i++) {
			child = (RelativeLayout) v.getChildAt(i);
			mParam = (LinearLayout.LayoutParams) child.getLayoutParams();
			mParam.height = mWidth;
			child.setLayoutParams(mParam);
		}
	}

}
