/*
 * Adapter for a list whose rows each hold three square-ish tiles of KissMe profiles, with the tile
 * height set to a third of the width from Phone. Each outer list element is one row, and its first
 * three entries fill the tiles. Every bind first resets all three tiles and then fills only those
 * that have a non-null entry. Tapping an avatar opens that uid's web page. drawAudioLayout wires a
 * voice-clip control into a tile. It shares the static mPreUrl and the mVoiceTool player across
 * binds, so a clip's loading or playing state can be redrawn on whatever view is bound later, and
 * getView detaches the player from layouts it recycles.
 */
package com.caltatec.kiss;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.conts.IntPools;
import com.entity.KissMe;
import com.entity.NearEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.chat.factory.VoiceNear;
import com.util.ClickHelper;
import com.util.Phone;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

public class KissAdapter extends BaseAdapter implements PullToRefreshView.PinnedHeaderAdapter {
	/**
	 * The player for the most recently started clip. A new instance replaces it on each new play.
	 * Its mPreLayout is the layout it draws into, and getView nulls that when the layout is
	 * recycled for another row.
	 */
	private VoiceNear mVoiceTool;
	/**
	 * Scratch field reused for each tile's layout params in initLayoutParam.
	 */
	private LinearLayout.LayoutParams mParam;
	/**
	 * The tile height, a third of the width reported by Phone. For example, 1080 gives 360;
	 * integer division drops the remainder, so 1081 also gives 360.
	 */
	private int mWidth;
	/**
	 * Static, so it is shared by every instance. It holds the URL of the clip last started and
	 * becomes "" after a second tap stops it.
	 */
	public static String mPreUrl;
	private Activity mAct;
	private LayoutInflater mInflater;
	private ArrayList<ArrayList<KissMe>> mNewItems;
	
	public KissAdapter(Activity act, ArrayList<ArrayList<KissMe>> mList) {
		this.mAct= act;
		this.mNewItems = mList;
		mInflater = LayoutInflater.from( mAct );
		mWidth = Phone.getPhone(act).getWidth();
		mWidth = mWidth/3;
	}

	public void setListData(ArrayList<ArrayList<KissMe>> mList) {
		mNewItems = mList;
	}
	@Override
	public int getCount() {
		// A null list means zero rows.
		return mNewItems == null ? 0 : mNewItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the whole inner list for the row, not one KissMe.
		return mNewItems.get( arg0 );
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.near_user_item, null);
			holder = new ViewHolder();
			
			// The height depends only on mWidth, which is fixed after construction, so sizing once
			// per inflated view is enough.
			initLayoutParam((LinearLayout)convertView );
			
			// The three tiles reuse the same child ids, so each lookup is scoped to its own tile
			// view. Searching from the row root would find only the first tile's views.
			View l1= ((LinearLayout) convertView).getChildAt( 0 );
			holder.mAvatar1 = (AsyncImageView)l1.findViewById( R.id.mNearHead );
			holder.mNearHotIcon1 = (TextView)l1.findViewById( R.id.mNearHotIcon );
			holder.mNearVideoIcon1 = (TextView)l1.findViewById( R.id.mNearVideoIcon );
			holder.mNearSex1 = (TextView)l1.findViewById( R.id.mNearSex );
			holder.mNearDes1 = (TextView)l1.findViewById( R.id.mNearDes );
			
			View l2= ((LinearLayout) convertView).getChildAt( 1 );
			holder.mAvatar2 = (AsyncImageView)l2.findViewById( R.id.mNearHead );
			holder.mNearHotIcon2 = (TextView)l2.findViewById( R.id.mNearHotIcon );
			holder.mNearVideoIcon2 = (TextView)l2.findViewById( R.id.mNearVideoIcon );
			holder.mNearSex2 = (TextView)l2.findViewById( R.id.mNearSex );
			holder.mNearDes2 = (TextView)l2.findViewById( R.id.mNearDes );
			
			View l3= ((LinearLayout) convertView).getChildAt( 2 );
			holder.mAvatar3 = (AsyncImageView)l3.findViewById( R.id.mNearHead );
			holder.mNearHotIcon3 = (TextView)l3.findViewById( R.id.mNearHotIcon );
			holder.mNearVideoIcon3 = (TextView)l3.findViewById( R.id.mNearVideoIcon );
			holder.mNearSex3 = (TextView)l3.findViewById( R.id.mNearSex );
			holder.mNearDes3 = (TextView)l3.findViewById( R.id.mNearDes );
			
			holder.mVip1= (ImageView)l1.findViewById( R.id.mVip );
			holder.mVip2= (ImageView)l2.findViewById( R.id.mVip );
			holder.mVip3= (ImageView)l3.findViewById( R.id.mVip );
			holder.mNearShadow1= l1.findViewById( R.id.mNearShadow );
			holder.mNearShadow2= l2.findViewById( R.id.mNearShadow );
			holder.mNearShadow3= l3.findViewById( R.id.mNearShadow );
			
			holder.mNearAudioLayout1 = (RelativeLayout)l1.findViewById( R.id.mNearAudioLayout );
			holder.mNearAudioLayout2 = (RelativeLayout)l2.findViewById( R.id.mNearAudioLayout );
			holder.mNearAudioLayout3 = (RelativeLayout)l3.findViewById( R.id.mNearAudioLayout );
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Audio layouts are hidden on every bind. If the player still points at one of these
		// recycled layouts, the link is cleared so it stops updating a view that now shows another
		// row.
		holder.mNearAudioLayout1.setVisibility( View.GONE );//reset
		holder.mNearAudioLayout2.setVisibility( View.GONE );
		holder.mNearAudioLayout3.setVisibility( View.GONE );
		if (mVoiceTool != null && (mVoiceTool.mPreLayout == holder.mNearAudioLayout1
				|| mVoiceTool.mPreLayout == holder.mNearAudioLayout2
				|| mVoiceTool.mPreLayout == holder.mNearAudioLayout3)) {
			mVoiceTool.mPreLayout = null;
		}
		holder.mNearVideoIcon1.setVisibility( View.GONE );
		holder.mNearVideoIcon2.setVisibility( View.GONE );
		holder.mNearVideoIcon3.setVisibility( View.GONE );
		holder.mNearShadow1.setVisibility( View.GONE );
		holder.mNearShadow2.setVisibility( View.GONE );
		holder.mNearShadow3.setVisibility( View.GONE );

		// The remaining per-tile widgets are reset here so that values from a previously bound row
		// cannot show through.
		holder.mVip1.setVisibility( View.GONE );//reset
		holder.mVip2.setVisibility( View.GONE );
		holder.mVip3.setVisibility( View.GONE );
		holder.mAvatar1.setVisibility( View.INVISIBLE );//reset
		holder.mAvatar2.setVisibility( View.INVISIBLE );
		holder.mAvatar3.setVisibility( View.INVISIBLE );
		holder.mNearHotIcon1.setVisibility( View.GONE );//reset
		holder.mNearSex1.setVisibility( View.INVISIBLE );
		holder.mNearDes1.setVisibility( View.INVISIBLE );
		//avatar1
		if (mNewItems.get( position ).size()>0) {
			final KissMe entity1 = mNewItems.get( position ).get( 0 );
			if (entity1 !=null){
				holder.mNearShadow1.setVisibility( View.VISIBLE );
				holder.mAvatar1.setVisibility( View.VISIBLE );
				
				// The placeholder resource is set on every bind, before the URL, because recycled
				// avatars share the same view.
				holder.mAvatar1.setDefaultImageResource( R.drawable.no_avatar_2x);
				holder.mAvatar1.setUrl( entity1.face_url );
				
				// 1 shows the boy background and 2 the girl background. Any other value keeps the
				// sex view INVISIBLE from the reset above.
				if (entity1.sex == 1){
					holder.mNearSex1.setVisibility( View.VISIBLE );
					holder.mNearSex1.setBackgroundResource( R.drawable.boy_2x );
				} else if (entity1.sex == 2){
					holder.mNearSex1.setVisibility( View.VISIBLE );
					holder.mNearSex1.setBackgroundResource( R.drawable.girl_2x );
				}
				
				holder.mNearDes1.setVisibility( View.VISIBLE );
				
				// The uid goes in the tag and is read at tap time, so a recycled tile opens the
				// user it currently shows.
				holder.mAvatar1.setTag( entity1.uid );
				holder.mAvatar1.setOnClickListener( new View.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						ScreenManager.showWeb( mAct, "http://mapi.example/home/index?uid="+v.getTag().toString() , null, false );
					}
				});
			
			}
		}
		
		holder.mNearHotIcon2.setVisibility( View.GONE );
		holder.mNearSex2.setVisibility( View.INVISIBLE );
		holder.mNearDes2.setVisibility( View.INVISIBLE );
		//avatar2
		if (mNewItems.get( position ).size()>1){
			final KissMe entity2 = mNewItems.get( position ).get( 1 );
			
			if (entity2 !=null){
				holder.mNearShadow2.setVisibility( View.VISIBLE );
				holder.mAvatar2.setVisibility( View.VISIBLE );
				
				holder.mAvatar2.setDefaultImageResource( R.drawable.no_avatar_2x);
				holder.mAvatar2.setUrl( entity2.face_url );
				
				// This uses the same sex mapping as tile 1.
				if (entity2.sex == 1){
					holder.mNearSex2.setVisibility( View.VISIBLE );
					holder.mNearSex2.setBackgroundResource( R.drawable.boy_2x );
				} else if (entity2.sex == 2){
					holder.mNearSex2.setVisibility( View.VISIBLE );
					holder.mNearSex2.setBackgroundResource( R.drawable.girl_2x );
				}
				
				holder.mNearDes2.setVisibility( View.VISIBLE );
				
				holder.mAvatar2.setTag( entity2.uid );
				holder.mAvatar2.setOnClickListener( new View.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						ScreenManager.showWeb( mAct, "http://mapi.example/home/index?uid="+v.getTag().toString() , null, false );
					}
				});
			
			}
		}
		
		holder.mNearHotIcon3.setVisibility( View.GONE );
		holder.mNearSex3.setVisibility( View.INVISIBLE );
		holder.mNearDes3.setVisibility( View.INVISIBLE );
		//avatar3
		if (mNewItems.get( position ).size()>2){
			final KissMe entity3 = mNewItems.get( position ).get( 2 );
			
			if (entity3 !=null){
				holder.mNearShadow3.setVisibility( View.VISIBLE );
				holder.mAvatar3.setVisibility( View.VISIBLE );
				
				holder.mAvatar3.setDefaultImageResource( R.drawable.no_avatar_2x);
				holder.mAvatar3.setUrl( entity3.face_url );
				
				// This uses the same sex mapping as tile 1.
				if (entity3.sex == 1){
					holder.mNearSex3.setVisibility( View.VISIBLE );
					holder.mNearSex3.setBackgroundResource( R.drawable.boy_2x );
				} else if (entity3.sex == 2){
					holder.mNearSex3.setVisibility( View.VISIBLE );
					holder.mNearSex3.setBackgroundResource( R.drawable.girl_2x );
				}
				
				holder.mNearDes3.setVisibility( View.VISIBLE );
				
				holder.mAvatar3.setTag( entity3.uid );
				holder.mAvatar3.setOnClickListener( new View.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						ScreenManager.showWeb( mAct, "http://mapi.example/home/index?uid="+v.getTag().toString(), null, false );
					}
				});
			
			}
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		AsyncImageView mAvatar1 ;
		AsyncImageView mAvatar2 ;
		AsyncImageView mAvatar3 ;
		
		TextView mNearDes1 ;
		TextView mNearDes2 ;
		TextView mNearDes3 ;
		
		TextView mNearHotIcon1 ;
		TextView mNearHotIcon2 ;
		TextView mNearHotIcon3 ;
		
		TextView mNearVideoIcon1 ;
		TextView mNearVideoIcon2 ;
		TextView mNearVideoIcon3 ;
		
		ImageView mVip1 ;
		ImageView mVip2 ;
		ImageView mVip3 ;
		
		TextView mNearSex1 ;
		TextView mNearSex2 ;
		TextView mNearSex3 ;
		
		RelativeLayout mNearAudioLayout1 ;
		RelativeLayout mNearAudioLayout2 ;
		RelativeLayout mNearAudioLayout3 ;
		
		View mNearShadow1 ;
		View mNearShadow2 ;
		View mNearShadow3 ;
	}
	
	/**
	 * Sets every child's height to mWidth. Each child is cast to RelativeLayout and its params to
	 * LinearLayout.LayoutParams, so any other child type or parent would throw ClassCastException.
	 */
	public void initLayoutParam(   LinearLayout v ) {
		for (int i=0; i<v.getChildCount(); ++i ) {
			RelativeLayout child = (RelativeLayout)v.getChildAt( i );
			mParam = (LinearLayout.LayoutParams)child.getLayoutParams();
			mParam.height = mWidth;
			child.setLayoutParams( mParam );
		}
	}

	@Override
	public int getPinnedHeaderState( int arg0 ) {
		// Positions 0 and 1 return 0, and every later position returns 2.
		return arg0 < 2 ? 0 : 2;
	}
	
	/**
	 * Shows the play icon and the length label and hides the spinner as defaults. If this entity's
	 * voice_url matches mPreUrl, it then redraws from the player: status 0 shows only the spinner,
	 * status 3 swaps in the second sound drawable and hides the label, and any other status keeps
	 * the defaults. In the matching case the player is also pointed at mRel so it updates this
	 * view.
	 */
	public void drawAudioLayout(final RelativeLayout mRel, final NearEntity entity) {
		
		mRel.setVisibility( View.VISIBLE );
		final ImageView v=(ImageView)mRel.findViewById( R.id.mNearPlayIcon );
		v.setVisibility( View.VISIBLE );
		v.setBackgroundResource( R.drawable.activity_sound_v1_2x);
		// The URL travels in the tag so the click handler reads it from the tapped view.
		v.setTag( entity.voice_url );
		v.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The animation starts before the double-click guard, so even a rejected tap
				// animates.
				v.startAnimation( IntPools.getAlphaAnim() );
				if ( ClickHelper.isLongFastDoubleClick() ) return;

				try {
					if (v.getTag() != null) {
						final String mUrl = v.getTag().toString();
						// a second tap on the clip that is playing stops it
						if (mVoiceTool != null
								&& !TextUtils.isEmpty(mPreUrl)
								&& TextUtils.equals(mPreUrl, mUrl)
								&& mVoiceTool.getVoiceStatus() == 3) {
							
							// Clearing mPreUrl makes the next tap on the same clip take the else
							// branch and start it again.
							mVoiceTool.resetStatus();
							mPreUrl = "";
							
						} else {
							
							// A tap on any other clip creates a new player, and so does a tap on
							// the same clip when its status is not 3. The layout, length and
							// mPreUrl are set before playAudio starts.
							mVoiceTool = new VoiceNear( mAct, mUrl );
							mVoiceTool.mPreLayout = mRel;
							mVoiceTool.mVoiceLen = entity.voice_length;
							mPreUrl = mUrl;
							mVoiceTool.playAudio();
						}
					}
				} catch ( final Exception e ) {
					e.printStackTrace();
				}
			}
		} );
		TextView t=(TextView) mRel.findViewById( R.id.mNearAudioLen );
		t.setVisibility( View.VISIBLE );
		// The length is shown with two apostrophes appended; for example, 12 shows as 12''.
		t.setText( entity.voice_length+"''"  );
		
		ProgressBar b=(ProgressBar) mRel.findViewById( R.id.mNearAudioLoad );
		b.setVisibility( View.GONE );
		
		// TextUtils.equals also treats two nulls as equal, so a null voice_url matches while
		// mPreUrl is still null.
		if ( TextUtils.equals( mPreUrl, entity.voice_url ) ) {
			
			if (mVoiceTool!=null && mVoiceTool.mStatus == 0) {
				v.setVisibility( View.GONE );
				t.setVisibility( View.GONE );
				b.setVisibility( View.VISIBLE );
			} else if ( mVoiceTool!=null && mVoiceTool.mStatus == 3) {
				v.setVisibility( View.VISIBLE );
				v.setBackgroundResource( R.drawable.activity_sound2_v1_2x);
				t.setVisibility( View.GONE );
				b.setVisibility( View.GONE );
			}
			
			//update media layout
			if (mVoiceTool!=null)mVoiceTool.mPreLayout = mRel;
		}
		
	}
	

}
