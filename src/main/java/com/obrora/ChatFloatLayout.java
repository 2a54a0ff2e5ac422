/*
 * Relative layout that closes the Chat activity's plus popup when a touch begins while the popup
 * is showing, and consumes that touch so the children never receive it. Move and up events are not
 * intercepted, so children get drags and releases; other events use the RelativeLayout default.
 */
package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.caltatec.chat.Chat;

public class ChatFloatLayout  extends RelativeLayout {

	public ChatFloatLayout(Context context) {
		super(context);
	}
	public ChatFloatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChatFloatLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			return false;
		}
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			try
			{
				if (getContext() instanceof Chat)
				{
					Chat mAct = (Chat)getContext();
					if (mAct.mPopPlusWin != null)
					{
						if (mAct.mPopPlusWin.isShowing())
						{
							// A touch outside the open popup only closes it
							mAct.mPopPlusWin.dismiss();
							return true;
						}
					}
					// Inside a Chat activity with no popup open, the down touch is left to the
					// children.
					return false;
				}
			}
			catch (Exception e)
			{
				// An error here is only logged, and control falls through to the default handling
				// below.
				e.printStackTrace();
			}
		}
		if(!(ev.getAction() == MotionEvent.ACTION_UP))
		{
			return super.onInterceptTouchEvent(ev);
		}
		else
		{
			return false;
		}
		
	}
	

}
