/*
 * Row for a received image message, with type code 9. getView inflates or reuses the incoming
 * image layout and shows the small_url thumbnail. The image area gets both a tap that opens
 * big_url and the long-press delete menu, and the avatar is wired through the base class.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;

public class ImageItemIn extends ImageItem {

	private ViewHolder holder;
	private Chat mChat;
	
	public ImageItemIn(Chat mChat,ChatEntity entity) {
		super(entity);
		this.mChat=mChat;
	}
	
	@Override
	public View getView(final Context context, LayoutInflater inflater, View convertView) {
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_in_img_item, null);
			holder.chatImgLayout=convertView.findViewById(R.id.mChatImgLayout);
			holder.avatar=(AsyncImageView) convertView.findViewById(R.id.mAvatar);
			holder.img = (AsyncImageView) convertView.findViewById(R.id.mChatImg);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		// Listeners are set again on every bind, so a recycled row acts on this item's entity
		// rather than the previous one's.
		initImage(holder.chatImgLayout, context);
		holder.img.setUrl(mEntity.small_url);
		initLongClickView(holder.chatImgLayout);
		initAvatar(mChat,holder.avatar);
		return convertView;
	}



	@Override
	public int getType() {
		return   9;
	}

	static class ViewHolder{
		AsyncImageView avatar;
		AsyncImageView img;
		public View chatImgLayout;
	}

}
