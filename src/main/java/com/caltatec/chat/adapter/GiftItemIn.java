/*
 * Row for a received gift message, with type code 15. getView inflates or reuses the incoming gift
 * layout and fills in the gift picture, a "+charm" line and "name xcount". It then wires the
 * long-press menu and the avatar through the base class. Gift details come either from the
 * entity's own fields or from gift JSON parsed out of its content.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.entity.ChatEntity;
import com.google.gson.Gson;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatGiftSendStep2Entity;

public class GiftItemIn extends ImageItem {

	private ViewHolder holder;
	/**
	 * This Chat is handed to initAvatar on each bind, which stores it in the base class's own
	 * field for avatar taps.
	 */
	private Chat mChat;
	public GiftItemIn(Chat mChat,ChatEntity entity) {
		super(entity);
		this.mChat=mChat;
	}

	@Override
	public View getView(final Context context, LayoutInflater inflater,View convertView) {

		if (convertView == null) {

			holder= new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_in_gift_item, null);
			holder.mChatGiftViewLayout=convertView.findViewById(R.id.mChatGiftViewLayout);
			holder.avatar=(AsyncImageView) convertView.findViewById(R.id.mAvatar);
			holder.giftPic=(AsyncImageView) convertView.findViewById(R.id.giftPic);
			holder.giftLike=(TextView) convertView.findViewById(R.id.giftLike);
			holder.giftName=(TextView) convertView.findViewById(R.id.giftName);
			convertView.setTag(holder);
		}else {

			holder=(ViewHolder) convertView.getTag();
		}
		// When content is non-empty, it is always parsed with Gson as a ChatGiftSendStep2Entity.
		// The entity's own fields are used only if gift_img, charm and gift_name are all
		// non-empty; otherwise the parsed values are shown. Empty content means the entity fields
		// are used as-is. For example, charm "5", gift_name "Rose" and gift_num 2 show "+5 魅力" and
		// "Rose x2".
		if(!TextUtils.isEmpty(mEntity.content)){
			ChatGiftSendStep2Entity mChatGiftSendStep2Entity=new Gson().fromJson(mEntity.content.toString(),ChatGiftSendStep2Entity.class);
			if (!TextUtils.isEmpty(mEntity.gift_img)&&!TextUtils.isEmpty(mEntity.charm)&&!TextUtils.isEmpty(mEntity.gift_name)) {
				holder.giftPic.setUrl(mEntity.gift_img);
				holder.giftLike.setText("+"+mEntity.charm+" 魅力");
				holder.giftName.setText(mEntity.gift_name+" x"+mEntity.gift_num);
			}else {
				holder.giftPic.setUrl(mChatGiftSendStep2Entity.gift_img);
				holder.giftLike.setText("+"+mChatGiftSendStep2Entity.charm+" 魅力");
				holder.giftName.setText(mChatGiftSendStep2Entity.gift_name+" x"+mChatGiftSendStep2Entity.gift_num);
			}

		}else {
			holder.giftPic.setUrl(mEntity.gift_img);
			holder.giftLike.setText("+"+mEntity.charm+" 魅力");
			holder.giftName.setText(mEntity.gift_name+" x"+mEntity.gift_num);
		}
		// The long-press menu is attached to the gift bubble, not the whole row.
		initLongClickView(holder.mChatGiftViewLayout);
		initAvatar(mChat,holder.avatar);
		return convertView;
	}

	static class ViewHolder{
		AsyncImageView avatar;
		TextView giftLike;
		TextView giftName;
		AsyncImageView giftPic;
		public View mChatGiftViewLayout;
	}

	@Override
	public int getType() {
		// Differs from the outgoing gift row's 14 and the incoming image row's 9.
		return   15;
	}

}
