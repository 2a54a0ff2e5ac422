/*
 * Feeds a list view where each row shows one item's head image on alternating sides, with the text
 * details of the previous item beside it. getView recycles rows through a ViewHolder stored as the
 * row's tag. It first hides every part of the row. It then shows the head of item `position` on
 * the left for even positions or on the right for odd ones, and the intro, age text and location
 * of item `position-1` on the opposite side. The result is a zigzag: item n's head sits in row n
 * and its details in row n+1, so row 0 has no details and the last item's details are never shown.
 */
package com.caltatec.kiss;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.KissMe;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.util.Phone;

import java.util.ArrayList;

public class KissEachAdapter extends BaseAdapter {

	/**
	 * Backing list; may be null, in which case getCount reports 0.
	 */
	private ArrayList<KissMe> mNewItems;
	private LayoutInflater mInflater;
	private Activity mAct;
	/**
	 * One third of the screen width reported by Phone.getPhone, computed once at construction.
	 */
	private int mWidth;

	public KissEachAdapter(Activity act, ArrayList<KissMe> newItems) {
		this.mAct = act;
		mNewItems = newItems;
		mInflater = LayoutInflater.from(act);
		mWidth = Phone.getPhone(mAct).getWidth();
		mWidth = mWidth / 3;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setListData(ArrayList<KissMe> newItems) {
		mNewItems = newItems;
	}

	@Override
	public int getCount() {
		return (mNewItems == null ? 0 : mNewItems.size());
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kiss_each_user_item, null);
			holder = new ViewHolder();
			holder.mKDesL = ((TextView) convertView.findViewById(R.id.mKDesL));
			holder.mKDesR = ((TextView) convertView.findViewById(R.id.mKDesR));
			holder.mKAgeL = ((TextView) convertView.findViewById(R.id.mKAgeL));
			holder.mKAgeR = ((TextView) convertView.findViewById(R.id.mKAgeR));
			holder.mKAddrL = ((TextView) convertView.findViewById(R.id.mKAddrL));
			holder.mKAddrR = ((TextView) convertView.findViewById(R.id.mKAddrR));
			holder.mKissEachHeadRFilter = convertView.findViewById(R.id.mKissEachHeadRFilter);
			holder.mKissEachHeadLFilter = convertView.findViewById(R.id.mKissEachHeadLFilter);

			holder.mKInfoLayoutL = (RelativeLayout) convertView.findViewById(R.id.mKInfoLayoutL);
			holder.mKInfoLayoutR = (RelativeLayout) convertView.findViewById(R.id.mKInfoLayoutR);
			holder.mKissEachHeadL = (AsyncImageView) convertView.findViewById(R.id.mKissEachHeadL);
			holder.mKissEachHeadR = (AsyncImageView) convertView.findViewById(R.id.mKissEachHeadR);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep whatever visibility they had last, so every slot is hidden first and
		// only the ones this position needs are shown again below.
		holder.mKInfoLayoutL.setVisibility(View.GONE);
		holder.mKInfoLayoutR.setVisibility(View.GONE);
		holder.mKissEachHeadL.setVisibility(View.GONE);
		holder.mKissEachHeadLFilter.setVisibility(View.GONE);
		holder.mKissEachHeadR.setVisibility(View.GONE);
		holder.mKissEachHeadRFilter.setVisibility(View.GONE);
		KissMe entityHead = mNewItems.get(position);

		if (entityHead != null && position % 2 == 0) {
			holder.mKissEachHeadL.setVisibility(View.VISIBLE);
			holder.mKissEachHeadLFilter.setVisibility(View.VISIBLE);
			holder.mKissEachHeadL.setUrl(entityHead.face_url);
			// The uid rides on the view's tag; the click handler reads it back from the clicked
			// view and opens the profile web page for that uid.
			holder.mKissEachHeadL.setTag(entityHead.uid);
			holder.mKissEachHeadL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ScreenManager.showWeb(mAct, "http://mapi.site.example/home/index?uid=" + v.getTag().toString(), null, false);
				}
			});
		} else {
			holder.mKissEachHeadR.setVisibility(View.VISIBLE);
			holder.mKissEachHeadRFilter.setVisibility(View.VISIBLE);
			holder.mKissEachHeadR.setUrl(entityHead.face_url);
			holder.mKissEachHeadR.setTag(entityHead.uid);
			holder.mKissEachHeadR.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ScreenManager.showWeb(mAct, "http://mapi.site.example/home/index?uid=" + v.getTag().toString(), null, false);
				}
			});
		}
		// Row 0 has no previous item, so it shows a head only. Example: at position 3, item 3's
		// head goes right and item 2's details go left; at position 4, item 4's head goes left and
		// item 3's details go right.
		if (position - 1 >= 0) {
			KissMe entity = mNewItems.get(position - 1);
			if (position % 2 == 0) {
				holder.mKInfoLayoutR.setVisibility(View.VISIBLE);
				holder.mKDesR.setText(entity.intro);
				holder.mKAgeR.setText(entity.birthday);
				holder.mKAddrR.setText(entity.location);
				// Sex code 2 shows girl_sign and 1 shows boy_sign to the left of the location; any
				// other value clears the drawable so a recycled row doesn't keep the last icon.
				if (entity.sex == 2) {
					holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0, 0,
							0);
				} else if (entity.sex == 1) {
					holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0, 0,
							0);
				} else {
					holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} else {
				holder.mKInfoLayoutL.setVisibility(View.VISIBLE);
				holder.mKDesL.setText(entity.intro);
				holder.mKAgeL.setText(entity.birthday);
				holder.mKAddrL.setText(entity.location);
				if (entity.sex == 2) {
					holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0, 0,
							0);
				} else if (entity.sex == 1) {
					holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0, 0,
							0);
				} else {
					holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated, not on every
	 * bind.
	 */
	static class ViewHolder {
		TextView mKAddrL;
		TextView mKAgeL;
		TextView mKDesL;
		TextView mKAgeR;
		TextView mKDesR;
		TextView mKAddrR;

		RelativeLayout mKInfoLayoutL;
		RelativeLayout mKInfoLayoutR;

		View mKissEachHeadRFilter;
		View mKissEachHeadLFilter;

		AsyncImageView mKissEachHeadL;
		AsyncImageView mKissEachHeadR;
	}

}
