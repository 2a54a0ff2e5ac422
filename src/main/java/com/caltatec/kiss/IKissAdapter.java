/*
 * Adapter for a list whose rows each show up to two KissMe profiles side by side, in a left half
 * and a right half. Each outer list element is one row, and the first two entries of that inner
 * list fill the halves. Views are inflated once and then recycled through a ViewHolder stored as
 * the row's tag. Each half is reset and then filled on every bind. Tapping an avatar opens a web
 * page for that profile's uid through ScreenManager.showWeb.
 */
package com.caltatec.kiss;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.KissMe;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;

import java.util.ArrayList;

public class IKissAdapter extends BaseAdapter {
	/**
	 * The fragment's getActivity() supplies the context twice: for the inflater at construction
	 * and for the web screen when an avatar is tapped.
	 */
	private FragmentKissMy mAct;
	private LayoutInflater mInflater;
	/**
	 * Each element is one row. Entries at index 0 and 1 fill the left and right halves, and any
	 * later entries are never shown.
	 */
	private ArrayList<ArrayList<KissMe>> mNewItems;
	
	public IKissAdapter(FragmentKissMy act, ArrayList<ArrayList<KissMe>> mList) {
		this.mAct= act;
		this.mNewItems = mList;
		mInflater = LayoutInflater.from( mAct.getActivity() );
	}

	/**
	 * Only the reference is swapped here; notifyDataSetChanged is not called, so the list redraws
	 * with the new data only when it next asks for views.
	 */
	public void setListData(ArrayList<ArrayList<KissMe>> mList) {
		mNewItems = mList;
	}
	@Override
	public int getCount() {
		// A null list yields zero rows, so an adapter built or reset with null shows nothing
		// instead of failing in getCount.
		return mNewItems == null ? 0 : mNewItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		// The item is the whole inner list for the row, not a single KissMe.
		return mNewItems.get( arg0 );
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the position, so it does not follow an entry when the data changes.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// The child lookups happen only on first inflation. A recycled view gets the same holder
		// back from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kiss_me_user_item, null);
			holder = new ViewHolder();
			holder.mLikeMeHead = (AsyncImageView)convertView.findViewById( R.id.mLikeMeHead );
			holder.mLikeMeHead1 = (AsyncImageView)convertView.findViewById( R.id.mLikeMeHead1 );
			holder.mLockBtn = (Button)convertView.findViewById( R.id.mLockBtn );
			holder.mLockBtn1 = (Button)convertView.findViewById( R.id.mLockBtn1 );
			holder.mKAgeL = (TextView)convertView.findViewById( R.id.mKAgeL );
			holder.mKAgeR = (TextView)convertView.findViewById( R.id.mKAgeR );
			
			holder.mKAddrL = (TextView)convertView.findViewById( R.id.mKAddrL );
			holder.mKAddrR = (TextView)convertView.findViewById( R.id.mKAddrR );
			holder.mKDesL = (TextView)convertView.findViewById( R.id.mKDesL );
			holder.mKDesR = (TextView)convertView.findViewById( R.id.mKDesR );
			holder.mKInfoLayoutL = (RelativeLayout)convertView.findViewById( R.id.mKInfoLayoutL );
			holder.mKInfoLayoutR = (RelativeLayout)convertView.findViewById( R.id.mKInfoLayoutR );
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ArrayList<KissMe> entity1 = mNewItems.get(position);
		
		// Both halves are cleared before filling because a recycled row can still carry the
		// previous row's avatar. A null or empty inner list leaves the left half invisible, and
		// the lock buttons are always hidden.
		holder.mLikeMeHead.setUrl(null);
		holder.mLikeMeHead.setVisibility(View.INVISIBLE);
		holder.mKInfoLayoutL.setVisibility(View.INVISIBLE);
		holder.mLockBtn.setVisibility( View.GONE );
		
		if (entity1!=null && entity1.size()>0) {
			KissMe km ;
			holder.mKInfoLayoutL.setVisibility(View.VISIBLE);
			
			holder.mLikeMeHead.setVisibility(View.VISIBLE );
			km= entity1.get( 0 );
			holder.mLikeMeHead.setUrl( km.face_url );
			// The uid is stored on the view so the click listener reads it at tap time. Because it
			// is rebound on every call, a recycled row opens the user it currently shows.
			holder.mLikeMeHead.setTag( km.uid );
			holder.mLikeMeHead.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ScreenManager.showWeb( mAct.getActivity(), "http://mapi.example/home/index?uid="+v.getTag().toString(), null, false );
				}
			} );
			
			// The birthday field is shown as its raw value through String.valueOf, with no date
			// formatting.
			holder.mKAgeL.setText( String.valueOf( km.birthday ));
			// 2 shows the girl icon and 1 the boy icon. Any other value clears the drawable so a
			// recycled row does not keep the previous icon.
			if (km.sex == 2) {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds( R.drawable.girl_sign, 0, 0, 0 );
			} else if (km.sex == 1) {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds( R.drawable.boy_sign, 0, 0, 0 );
			} else {
				holder.mKAddrL.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			}
			holder.mKAddrL.setText( km.location );
			holder.mKDesL.setText( km.intro );
		}
		// The right half gets the same reset and is filled only when the inner list has at least
		// two entries. A one-entry list shows only the left half.
		holder.mLikeMeHead1.setUrl(null);
		holder.mLikeMeHead1.setVisibility(View.INVISIBLE);
		holder.mKInfoLayoutR.setVisibility(View.INVISIBLE);
		holder.mLockBtn1.setVisibility( View.GONE );
		
		if (entity1!=null && entity1.size()>1) {
			holder.mKInfoLayoutR.setVisibility(View.VISIBLE);
			holder.mLikeMeHead1.setVisibility(View.VISIBLE );
			
			KissMe km ;
			km= entity1.get( 1 );
			
			holder.mLikeMeHead1.setTag( km.uid );
			holder.mLikeMeHead1.setUrl( km.face_url );
			holder.mLikeMeHead1.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ScreenManager.showWeb( mAct.getActivity(), "http://mapi.example/home/index?uid="+v.getTag().toString(), null, false );
				}
			} );
			holder.mKAgeR.setText( String.valueOf( km.birthday ));
			if (km.sex == 2) {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds( R.drawable.girl_sign, 0, 0, 0 );
			} else if (km.sex == 1) {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds( R.drawable.boy_sign, 0, 0, 0 );
			} else {
				holder.mKAddrR.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			}
			holder.mKAddrR.setText( km.location );
			holder.mKDesR.setText( km.intro );
		}
		
		
		return convertView;
	}
	
	/**
	 * Cached child views for one row. Names ending in 1 or R belong to the right half; the rest
	 * belong to the left.
	 */
	static class ViewHolder {
		AsyncImageView mLikeMeHead ;
		AsyncImageView mLikeMeHead1 ;
		RelativeLayout mKInfoLayoutL ;
		RelativeLayout mKInfoLayoutR ;
		Button mLockBtn ;
		Button mLockBtn1 ;
		
		TextView mKAgeL ;
		TextView mKAgeR ;
		
		TextView mKAddrL ;
		TextView mKAddrR ;
		
		TextView mKDesL ;
		TextView mKDesR ;
	}
	

}
