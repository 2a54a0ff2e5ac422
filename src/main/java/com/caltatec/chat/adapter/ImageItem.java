/*
 * Abstract base for image message rows. It adds initImage, which makes a view open the full-size
 * picture.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.entity.ChatEntity;
import com.selnerel.ImageShow;

public abstract class ImageItem extends AbstractChatItem {


	public ImageItem(ChatEntity entity) {
		super(entity);
	}
	
	/**
	 * Tapping starts ImageShow with the entity's big_url under the extra key "mPath". The entity
	 * is read at tap time, so the URL follows whatever entity the row holds then.
	 */
	protected void initImage( View imageView, final Context context) {
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent=new Intent(context, ImageShow.class);
				mIntent.putExtra("mPath", mEntity.big_url);
				context.startActivity(mIntent);	
			}
		});
	}
	

}
