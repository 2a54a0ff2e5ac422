package com.caltatec.more.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatec.R;
import com.entity.MoreMenuItem;

import java.util.List;

/**
 * Rows of a "more" style list (the More page, Login's other-ways list): the item's text and a dot
 * when it has news (has_new). An item of type TYPE_SECTION is the gap between two groups.
 */
public class MoreAdapter extends BaseAdapter {
	public static final int TYPE_SECTION = -1;

	private final LayoutInflater mInflater;
	private final List<MoreMenuItem> mItems;

	public MoreAdapter(Context context, List<MoreMenuItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MoreMenuItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).type == TYPE_SECTION ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return mItems.get(position).type != TYPE_SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreMenuItem item = mItems.get(position);
		if (item.type == TYPE_SECTION) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.more_item, parent, false);
				convertView.findViewById(R.id.mItemBgLayout).setVisibility(View.GONE);
				convertView.findViewById(R.id.gapView).setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.more_item, parent, false);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.mItemTitle);
			holder.newTip = convertView.findViewById(R.id.mNewTip);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.title.setText(item.desc);
		holder.newTip.setVisibility(item.has_new == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class Holder {
		TextView title;
		View newTip;
	}
}
