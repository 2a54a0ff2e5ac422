/*
 * A RelativeLayout that inflates avatar_round into itself from each constructor and hands image
 * URLs to the AsyncImageView with id mAvatarIcon inside it.
 */
package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnerel.view.AsyncImageView;
import com.caltatec.R;

public class RoundLayout  extends RelativeLayout {

	View myView;
	
	public RoundLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public RoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context mCon)
	{
		// With a null root the inflated view's own layout attributes are dropped, so addView gives
		// it default parameters.
		myView = LayoutInflater.from(mCon).inflate(R.layout.avatar_round, null);
		addView(myView);
	}
	
	public void setUrl(String url)
	{
		AsyncImageView icon =(AsyncImageView) myView.findViewById(R.id.mAvatarIcon);
		icon.setUrl(url);
	}
}
