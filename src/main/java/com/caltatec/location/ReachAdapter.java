package com.caltatec.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.ReachPlace;
import com.caltatec.R;

import java.util.ArrayList;

/**
 * Place search results on the LocationReach screen: name and address per row. The list is kept
 * by reference and grows page by page.
 */
public class ReachAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ReachPlace> mPlaces;

	public ReachAdapter(Context context, ArrayList<ReachPlace> places) {
		mInflater = LayoutInflater.from(context);
		mPlaces = places;
	}

	@Override
	public int getCount() {
		return mPlaces == null ? 0 : mPlaces.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.reach_item, parent, false);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.mName);
			holder.mAddress = (TextView) convertView.findViewById(R.id.mAddr);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ReachPlace place = mPlaces.get(position);
		holder.mName.setText(place.name);
		if (TextUtils.isEmpty(place.address)) {
			holder.mAddress.setVisibility(View.GONE);
		} else {
			holder.mAddress.setVisibility(View.VISIBLE);
			holder.mAddress.setText(place.address);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView mName;
		TextView mAddress;
	}
}
