/*
 * Abstract gift row that passes its entity to AbstractChatItem and offers initImage, which gives a
 * view a click listener.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.View;

import com.entity.ChatEntity;

public abstract class GiftItem extends AbstractChatItem {


	public GiftItem(ChatEntity entity) {
		super(entity);
	}

	
	protected void initImage( View imageView, final Context context) {
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	

}
