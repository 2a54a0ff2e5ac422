package com.caltatec.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.ShopEntity;
import com.caltatec.R;

import java.util.ArrayList;

/**
 * Places near the chosen point on the Navigation screen (and in its search dialog): name,
 * address and, when the server sends it, the distance. The list is kept by reference.
 */
public class AddrAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ShopEntity> mShops;

	public AddrAdapter(Context context, ArrayList<ShopEntity> shops) {
		mInflater = LayoutInflater.from(context);
		mShops = shops;
	}

	@Override
	public int getCount() {
		return mShops == null ? 0 : mShops.size();
	}

	@Override
	public Object getItem(int position) {
		return mShops.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.shop_des_distance_item, parent, false);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.mShopName);
			holder.mAddress = (TextView) convertView.findViewById(R.id.mShopDes);
			holder.mDistance = (TextView) convertView.findViewById(R.id.mShopDistance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ShopEntity shop = mShops.get(position);
		holder.mName.setText(shop.name);
		setOptional(holder.mAddress, shop.address);
		setOptional(holder.mDistance, shop.distance);
		return convertView;
	}

	private static void setOptional(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	static class ViewHolder {
		TextView mName;
		TextView mAddress;
		TextView mDistance;
	}
}
