/*
 * Base for location message rows. initMapView makes a view open the LocationShow screen when
 * tapped, passing the entity's content as text under the "location" extra.
 */
package com.caltatec.chat.adapter;

import android.content.Intent;
import android.view.View;

import com.entity.ChatEntity;
import com.caltatec.location.LocationShow;

/**
 * 地理位置消息
 *
 */
public abstract class LbsItem extends AbstractChatItem
{

	public LbsItem(ChatEntity entity)
	{
		super(entity);
	}

	public void initMapView(View v)
	{
		v.setOnClickListener(mapClicker);
	}

	/**
	 * Each item owns its own listener, so a tap always reads this item's mEntity. The content must
	 * be non-null, or toString throws in onClick.
	 */
	private View.OnClickListener mapClicker = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(v.getContext(), LocationShow.class);
			intent.putExtra("location", mEntity.content.toString());
			v.getContext().startActivity(intent);
		}
	};
}
