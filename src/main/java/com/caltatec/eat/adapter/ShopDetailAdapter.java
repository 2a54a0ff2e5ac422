package com.caltatec.eat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatec.R;

import java.util.ArrayList;

/**
 * Text rows under the shop detail header, one string per row. The list is kept by reference;
 * the screen refreshes it with notifyDataSetChanged.
 */
public class ShopDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> mItems;

	public ShopDetailAdapter(Activity act, ArrayList<String> items) {
		mInflater = LayoutInflater.from(act);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.shop_detail_item, parent, false);
			text = (TextView) convertView.findViewById(R.id.mDetailTxt);
			convertView.setTag(text);
		} else {
			text = (TextView) convertView.getTag();
		}
		text.setText(mItems.get(position));
		return convertView;
	}
}
