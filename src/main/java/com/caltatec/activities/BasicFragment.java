/*
 * Base fragment for screens that show a badge of new items in mHomeMsgNum. refreshTips reads the
 * counters kept in static MyApp fields and picks one of three badge styles: a count bubble, a
 * small dot or a blue count. The lifecycle overrides only call through to the superclass.
 * onCreateView returns the container it was given.
 */
package com.caltatec.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.util.PixelDpHelper;

public class BasicFragment extends Fragment {
	public static final String TAG = "Basic";
	public TextView mHomeMsgNum;
	
	/**
	 * Does nothing until a subclass assigns mHomeMsgNum, which must sit in a RelativeLayout
	 * because its layout params are cast to that type.
	 */
	public void refreshTips() {
		if(mHomeMsgNum != null) { 
			// Hidden first, so with every counter at zero the badge stays hidden.
			mHomeMsgNum.setVisibility(View.GONE);
		    // Unread messages take priority: with msg_unread=2, fans_new=1 and friend_new=0 the
		    // bubble shows "3".
		    if (MyApp.msg_unread > 0) {
		    	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mHomeMsgNum.getLayoutParams();
				p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			    mHomeMsgNum.setVisibility(View.VISIBLE);
			    mHomeMsgNum.setBackgroundResource(R.drawable.menu_12_v1_2x_num);
			    mHomeMsgNum.setLayoutParams(p);
				mHomeMsgNum.setPadding(PixelDpHelper.dip2px(getActivity(), 5),
						PixelDpHelper.dip2px(getActivity(), 2),
						PixelDpHelper.dip2px(getActivity(), 5),
						PixelDpHelper.dip2px(getActivity(), 2));
				mHomeMsgNum.setGravity(Gravity.CENTER);
				mHomeMsgNum.setText(String.valueOf(MyApp.msg_unread + MyApp.fans_new + MyApp.friend_new));
			    return;
		    }
	
		    // With no unread messages and no new fans or friends, any other activity count shows a
		    // 6 dp dot with no text, 5 dp from the top.
		    if(MyApp.fans_new <=0 && MyApp.friend_new <=0) {
			    if (MyApp.publish_new != 0 || MyApp.join_new != 0
					    || MyApp.notification_unread != 0 || MyApp.visit_new != 0) {
			    	mHomeMsgNum.setVisibility(View.VISIBLE);
			    	mHomeMsgNum.setText("");
			    	mHomeMsgNum.setBackgroundResource(R.drawable.like_point1_v1_2x);
			    	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mHomeMsgNum.getLayoutParams();
					p.width = PixelDpHelper.dip2px(getActivity(), 6);
					p.height = PixelDpHelper.dip2px(getActivity(), 6);
					p.topMargin = PixelDpHelper.dip2px(getActivity(), 5);
					mHomeMsgNum.setVisibility(View.VISIBLE);
					mHomeMsgNum.setLayoutParams(p);
			    }
	    	}  else {
	    		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mHomeMsgNum.getLayoutParams();
				p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			    mHomeMsgNum.setVisibility(View.VISIBLE);
			    mHomeMsgNum.setBackgroundResource(R.drawable.message_blue1_v1_2x);
			    mHomeMsgNum.setLayoutParams(p);
				mHomeMsgNum.setPadding(PixelDpHelper.dip2px(getActivity(), 5),
						PixelDpHelper.dip2px(getActivity(), 2),
						PixelDpHelper.dip2px(getActivity(), 5),
						PixelDpHelper.dip2px(getActivity(), 2));
				mHomeMsgNum.setGravity(Gravity.CENTER);
				mHomeMsgNum.setText(String.valueOf(MyApp.fans_new + MyApp.friend_new));
        	}
		}
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		return container;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
