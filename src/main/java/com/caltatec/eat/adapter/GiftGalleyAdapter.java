/*
 * Binds gift tiles for the event detail screen. An entry of type 1 is an add-gift tile, and every
 * other entry shows a gift icon, count and charm points. When the add-gift tile is the last entry,
 * it sets static flags on three screen classes. On tap, it checks the host EatDetail's event state
 * before opening the add-gift web page with event id, publisher id and hide-identity setting as
 * JSON. Other tiles open the host's gift page only for a user whose sex is 2, and only when that
 * URL is non-empty.
 */
package com.caltatec.eat.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.entity.GetAddGift;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatPubStep3;
import com.caltatec.eat.series.EatTakeGiftSignUp;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftGalleyAdapter extends BaseAdapter {
	private static final String TAG = "GiftGalleyAdapter";
	private LayoutInflater mInflater;
	private EatDetail context;
	private ArrayList<GetAddGift> mNewItems;

	public GiftGalleyAdapter(EatDetail context, ArrayList<GetAddGift> eatGiftInfoEntities) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mNewItems = eatGiftInfoEntities;
	}

	@Override
	public int getCount() {
		return null == mNewItems ? 0 : mNewItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mNewItems.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.eat_detail_gallery_item, null);
			holder = new ViewHolder();
			holder.giftPic = (AsyncImageView) view.findViewById(R.id.giftPic);
			holder.giftName = (TextView) view.findViewById(R.id.giftName);
			holder.giftLike = (TextView) view.findViewById(R.id.giftLike);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Clears the background and image URL first so a recycled tile does not show the previous
		// gift's picture.
		holder.giftPic.setBackgroundResource(0);
		holder.giftPic.setUrl("");
		
		Trace.i(TAG, "mNewItems.get(position).type: " + mNewItems.get(position).type);
		if (mNewItems.get(position).type == 1) {
			holder.giftPic.setBackgroundResource(R.drawable.gift_add);
			holder.giftName.setText("追加礼物");
			holder.giftLike.setVisibility(View.INVISIBLE);
			
			// The flags are set while binding, not on tap: EatDetail's flag becomes true and the
			// other two become false.
			if (position == mNewItems.size() - 1) {
				EatDetail.EatDetailFlag = true;
				EatPubStep3.EatPubFlag = false;
				EatTakeGiftSignUp.EatTakeGiftSignUpFlag = false;
				
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Nothing happens until the detail screen has loaded its event info.
						// Overdue is checked before finished, so an event that is both shows only
						// the overdue toast.
						if (context.mEntity == null || context.mEntity.event_info == null) {
							return ;
						}
						//过期
						if (context.mEntity.event_info.is_overdue == 1) {
							Trace.showShortToast("该活动已过期");
						// 结束
						} else if (context.mEntity.event_info.is_finish == 1) {
							Trace.showShortToast("该活动已达成约会");
						} else {
							JSONObject mJson = new JSONObject();
							try {
								mJson.put("event_id", context.event_id);
								mJson.put("publish_uid", context.publish_uid);
								mJson.put("is_hide_identity", context.isHide);
							} catch (JSONException e) {
								e.printStackTrace();
							}	
							
							ScreenManager.showWeb(context, "http://mapi.app.example/eat/add_eat_gift", mJson, false);
						}
					}
				});
			}
		} else {
			holder.giftPic.setUrl(mNewItems.get(position).gift_ico);
			// For example, gift_name "Rose", gift_num 3 and charm_point 20 show "Rose x3" and
			// "＋20" followed by the charm label.
			holder.giftName.setText(mNewItems.get(position).gift_name + " x" + mNewItems.get(position).gift_num);
			int picTotal = Integer.valueOf(mNewItems.get(position).charm_point);
			String str = "＋"+ picTotal+" 魅力";
			holder.giftLike.setVisibility(View.VISIBLE);
			holder.giftLike.setText(str);
			
			if (ParamInit.mParamInfo != null && ParamInit.mParamInfo.sex == 2 && !TextUtils.isEmpty(context.show_gift_url)) {
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScreenManager.showWeb(context, context.show_gift_url, null, false);
					}
				});
			} else {
				// Clearing the listener stops a recycled tile from keeping the previous tile's
				// click handler.
				view.setOnClickListener(null);
			}
		}

		return view;
	}

	class ViewHolder {
		AsyncImageView giftPic;
		TextView giftName;
		TextView giftLike;
	}
}
