/*
 * Feeds a list view whose rows each show up to two people side by side. Each row's entry is a
 * small list: index 0 fills the left slot and index 1 the right. getView recycles rows through a
 * ViewHolder kept in the row's tag, resets each slot to an empty, invisible state, then fills it
 * only if the inner list is long enough. An entry with lock_status 0 is drawn locked: an overlay
 * and button cover the head, and the button asks the owning FragmentKissMy to show its consume
 * dialog for that uid. Other entries open the profile web page when the head is tapped.
 */
package com.caltatec.kiss;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.KissMe;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.task.ParamInit;

import java.util.ArrayList;

public class KissMeAdapter extends BaseAdapter {

	/**
	 * One entry per row; only indexes 0 and 1 of each inner list are read, so any further items
	 * are ignored.
	 */
	private ArrayList<ArrayList<KissMe>> mNewItems;
	private LayoutInflater mInflater;
	/**
	 * Owning fragment; supplies the activity for inflation and web pages, resources for the
	 * overlay colour, and the consume dialog for locked entries.
	 */
	private FragmentKissMy mAct;

	public KissMeAdapter(FragmentKissMy fragmentKissMy, ArrayList<ArrayList<KissMe>> newItems) {
		this.mAct = fragmentKissMy;
		mNewItems = newItems;
		mInflater = LayoutInflater.from(mAct.getActivity());
	}

	/**
	 * Only replaces the reference; call notifyDataSetChanged afterwards for the list to redraw.
	 */
	public void setListData(ArrayList<ArrayList<KissMe>> newItems) {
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
			convertView = mInflater.inflate(R.layout.kiss_me_user_item, null);
			holder = new ViewHolder();

			holder.mLockBtn = (Button) convertView.findViewById(R.id.mLockBtn);
			holder.mLockBtn1 = (Button) convertView.findViewById(R.id.mLockBtn1);
			holder.mLikeMeHead = (AsyncImageView) convertView.findViewById(R.id.mLikeMeHead);
			holder.mLikeMeHead1 = (AsyncImageView) convertView.findViewById(R.id.mLikeMeHead1);
			holder.mKAgeL = (TextView) convertView.findViewById(R.id.mKAgeL);
			holder.mKAgeR = (TextView) convertView.findViewById(R.id.mKAgeR);
			holder.mKAddrL = (TextView) convertView.findViewById(R.id.mKAddrL);
			holder.mKAddrR = (TextView) convertView.findViewById(R.id.mKAddrR);
			holder.mKDesL = (TextView) convertView.findViewById(R.id.mKDesL);
			holder.mKDesR = (TextView) convertView.findViewById(R.id.mKDesR);
			holder.mLockLayout1 = (RelativeLayout) convertView.findViewById(R.id.mLockLayout1);
			holder.mLockLayout = (RelativeLayout) convertView.findViewById(R.id.mLockLayout);
			holder.mKInfoLayoutL = (RelativeLayout) convertView.findViewById(R.id.mKInfoLayoutL);
			holder.mKInfoLayoutR = (RelativeLayout) convertView.findViewById(R.id.mKInfoLayoutR);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ArrayList<KissMe> itemEachs = mNewItems.get(position);
		KissMe entity;
		// Reset before filling, because recycled rows carry the previous row's image, listener and
		// lock state. INVISIBLE rather than GONE keeps the empty slot's space in the row.
		holder.mLikeMeHead.setUrl(null);
		holder.mLikeMeHead.setVisibility(View.INVISIBLE);
		holder.mLikeMeHead.setOnClickListener(null);
		holder.mKInfoLayoutL.setVisibility(View.INVISIBLE);
		holder.mLockBtn.setVisibility(View.GONE);
		holder.mLockLayout.setVisibility(View.GONE);
		// A null or empty inner list leaves the left slot blank.
		if (itemEachs != null && itemEachs.size() > 0) {
			holder.mLikeMeHead.setVisibility(View.VISIBLE);
			holder.mKInfoLayoutL.setVisibility(View.VISIBLE);
			entity = itemEachs.get(0);
			// Locked entry: the head keeps the null click listener set above, so only the lock
			// button reacts, passing the uid stored in its tag.
			if (entity.lock_status == 0) {
				// The image and overlay depend on the viewing user's sex from ParamInit. For sex
				// 1, the face URL gets the suffix _G_ appended and the overlay is transparent.
				// Otherwise, including when the parameters are not loaded, the plain URL is used
				// under the blurBg colour.
				if (ParamInit.mParamInfo != null && ParamInit.mParamInfo.sex == 1) {
					holder.mLikeMeHead.setUrl(entity.face_url + "_G_");
					holder.mLockLayout.setBackgroundColor(Color.TRANSPARENT);
				} else {
					holder.mLockLayout.setBackgroundColor(mAct.getResources().getColor(R.color.blurBg));
					holder.mLikeMeHead.setUrl(entity.face_url);
				}
				holder.mLockLayout.setVisibility(View.VISIBLE);
				holder.mLockBtn.setVisibility(View.VISIBLE);
				holder.mLockBtn.setTag(entity.uid);
				holder.mLockBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mAct.showConsumeDlg(v.getTag().toString());
					}
				});
			} else {
				holder.mLikeMeHead.setUrl(entity.face_url);
				holder.mLikeMeHead.setTag(entity.uid);
				holder.mLikeMeHead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ScreenManager.showWeb(mAct.getActivity(), "http://mapi.site.example/home/index?uid=" + v.getTag().toString(), null, false);
					}
				});
			}

			// Sex code 2 shows girl_sign, 1 shows boy_sign, and anything else clears the icon so a
			// recycled row doesn't keep the last one.
			holder.mKAgeL.setText(String.valueOf(entity.birthday));
			if (entity.sex == 2) {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0, 0, 0);
			} else if (entity.sex == 1) {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0, 0, 0);
			} else {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			holder.mKAddrL.setText(entity.location);
			holder.mKDesL.setText(entity.intro);
		}

		// The right slot repeats the same reset-then-fill sequence using index 1, so a row with a
		// single entry shows only the left slot.
		holder.mLikeMeHead1.setUrl(null);
		holder.mLikeMeHead1.setVisibility(View.INVISIBLE);
		holder.mLikeMeHead1.setOnClickListener(null);
		holder.mKInfoLayoutR.setVisibility(View.INVISIBLE);
		holder.mLockBtn1.setVisibility(View.GONE);
		holder.mLockLayout1.setVisibility(View.GONE);
		if (itemEachs != null && itemEachs.size() > 1) {
			holder.mLikeMeHead1.setVisibility(View.VISIBLE);
			holder.mKInfoLayoutR.setVisibility(View.VISIBLE);
			entity = itemEachs.get(1);
			if (entity.lock_status == 0) {
				if (ParamInit.mParamInfo != null && ParamInit.mParamInfo.sex == 1) {
					holder.mLikeMeHead1.setUrl(entity.face_url + "_G_");
					holder.mLockLayout1.setBackgroundColor(Color.TRANSPARENT);
				} else {
					holder.mLikeMeHead1.setUrl(entity.face_url);
					holder.mLockLayout1.setBackgroundColor(mAct.getResources().getColor(R.color.blurBg));
				}
				holder.mLockLayout1.setVisibility(View.VISIBLE);
				holder.mLockBtn1.setVisibility(View.VISIBLE);
				holder.mLockBtn1.setTag(entity.uid);
				holder.mLockBtn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mAct.showConsumeDlg(v.getTag().toString());
					}
				});
			} else {
				holder.mLikeMeHead1.setUrl(entity.face_url);
				holder.mLikeMeHead1.setTag(entity.uid);
				holder.mLikeMeHead1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ScreenManager.showWeb(mAct.getActivity(), "http://mapi.site.example/home/index?uid=" + v.getTag().toString(), null, false);
					}
				});
			}

			holder.mKAgeR.setText(String.valueOf(entity.birthday));
			if (entity.sex == 2) {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0, 0, 0);
			} else if (entity.sex == 1) {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0, 0, 0);
			} else {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			holder.mKAddrR.setText(entity.location);
			holder.mKDesR.setText(entity.intro);
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once at inflation and reused on every rebind; fields
	 * ending in 1, L or R belong to the matching slot.
	 */
	static class ViewHolder {
		TextView mKDesL;
		TextView mKDesR;
		RelativeLayout mLockLayout1;
		RelativeLayout mLockLayout;
		RelativeLayout mKInfoLayoutL;
		RelativeLayout mKInfoLayoutR;
		TextView mKAddrL;
		TextView mKAgeL;
		TextView mKAddrR;
		TextView mKAgeR;
		Button mLockBtn;
		Button mLockBtn1;
		AsyncImageView mLikeMeHead;
		AsyncImageView mLikeMeHead1;
	}

}
