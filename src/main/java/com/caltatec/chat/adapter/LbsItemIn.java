/*
 * Renders a received location message row. It recycles the row through its ViewHolder tag and
 * shows the map image loaded from the entity's mLbsUrl. It also wires long click, map opening and
 * the sender's avatar onto the row.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;

/**
 * 收地理位置
 *
 */
public class LbsItemIn extends LbsItem
{
	private Chat mChat;

	public LbsItemIn(Chat mChat, ChatEntity entity)
	{
		super(entity);
		this.mChat = mChat;
	}

	private ViewHolder holder;

	@Override
	public View getView(Context mCon, LayoutInflater inflater, View convertView)
	{
		if (null == convertView)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_in_gps_item, null);
			holder.chatImgLayout = convertView.findViewById(R.id.mChatImgLayout);
			holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
			holder.mChatImg = (AsyncImageView) convertView.findViewById(R.id.mChatImg);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		// Both handlers sit on the same bubble layout: a tap opens the map screen and a long press
		// goes to the handling from initLongClickView.
		initLongClickView(holder.chatImgLayout);
		initMapView(holder.chatImgLayout);
		// The URL is set on every bind, so a recycled row stops showing the previous item's map.
		holder.mChatImg.setUrl(mEntity.mLbsUrl);
		initAvatar(mChat, holder.avatar);
		return convertView;
	}

	@Override
	public int getType()
	{
		// Fixed row type code, different from the code returned by each of the other item classes
		// here.
		return 7;
	}

	static class ViewHolder
	{
		public View chatImgLayout;
		AsyncImageView mChatImg;
		AsyncImageView avatar;
	}
}
