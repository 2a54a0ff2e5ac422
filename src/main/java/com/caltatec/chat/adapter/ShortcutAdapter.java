/*
 * Feeds a gift shortcut grid. Each cell shows a GiftShortEntity's image, its charm points and its
 * price in coins. The list is kept by reference, so count and lookups read it directly, and a
 * position doubles as the item id.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.entity.GiftShortEntity;

import java.util.ArrayList;

public class ShortcutAdapter extends BaseAdapter{
	private Context mCon;
	private ViewHolder holder;
	
	ArrayList<GiftShortEntity> mGiftItems;
	
	public ShortcutAdapter(Context mCon, ArrayList<GiftShortEntity> mGiftItems){
		this.mCon = mCon;
		this.mGiftItems = mGiftItems;
	}

	@Override
	public int getCount() {
		return mGiftItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mGiftItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view with no tag is also treated as new, so only cells built here, which
		// carry a holder, are reused.
		if(convertView == null || convertView.getTag() == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_gift_shortcut_grid_item, null);
			holder.giftPic = (AsyncImageView) convertView.findViewById(R.id.giftPic);
			holder.giftLike = (TextView) convertView.findViewById(R.id.giftLike);
			holder.giftCost = (TextView) convertView.findViewById(R.id.giftCost);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder) convertView.getTag();
		}
		holder.giftPic.setUrl(mGiftItems.get(position).gift_img);
		// For example, charm_point 5 and gift_price 20 show "+5 魅力" and "20金币".
		holder.giftLike.setText("+" + mGiftItems.get(position).charm_point + " 魅力");
		holder.giftCost.setText(mGiftItems.get(position).gift_price + "金币");
		return convertView;
	} 

	class ViewHolder{
	 	AsyncImageView giftPic;
	    TextView giftLike;
		TextView giftCost;	
	}
}
