/*
 * Shows one page of a three-page guide, chosen by a position. newInstance stores the position in
 * the arguments, onCreate reads it back (0 when there are no arguments), and onCreateView inflates
 * the matching layout. Only the last page wires a button, which hands control to the host
 * activity.
 */
package com.caltatec.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.conts.IntPools;
import com.caltatec.R;

public class GuideFragment extends Fragment{
	
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private int mPos;
	
	private View mEnterNext;
	
	
	/**
	 * The position travels in the arguments Bundle, so a fragment recreated by the system gets the
	 * same page.
	 */
	public static GuideFragment newInstance(int mPos) {
		final GuideFragment f = new GuideFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, mPos);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPos  = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		
		// Any position other than 0, 1 or 2 leaves v null, so no view is returned.
		switch (mPos) {
		case 0:
			v = inflater.inflate(R.layout.guide_fragment1, container, false);
			break;

		case 1:
			v = inflater.inflate(R.layout.guide_fragment2, container, false);
			break;
			
		case 2:
			v = inflater.inflate(R.layout.guide_fragment3, container, false);
			mEnterNext = v.findViewById(R.id.mEnterNext);
			mEnterNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The host activity must be a Splash, or this cast throws ClassCastException.
					v.startAnimation(IntPools.getAlphaAnim());
					((Splash)getActivity()).afterLogicLogin();
					
				}
			});
			break;
		}

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
