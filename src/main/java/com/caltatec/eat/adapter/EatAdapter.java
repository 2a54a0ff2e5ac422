/*
 * Binds a list of meal-event entries into rows of a pull-to-refresh list and gives each row a
 * pinned-header state. getView inflates or reuses a row, reads every field of the entry at that
 * position from the shared list, and fills the row's text, visibility, rank badge, sex and age
 * tag, payment text and images. The two label blocks inside each row replay a two-part animation
 * on every bind, and the row's views are hidden when it ends. Tapping the row image opens the
 * detail screen, and tapping the head icon opens a web profile or shows a toast.
 */
package com.caltatec.eat.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.EatListEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.eat.series.EatDetail;
import com.eltevan.baidu.LbsManager;
import com.solnevel.framework.util.Trace;
import com.util.Phone;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.obrora.list.PullToRefreshView;
import com.obrora.makeramen.RoundImageView;

import java.util.ArrayList;

/**
 * Backs a PullToRefreshView, so along with the usual BaseAdapter methods it must answer
 * getPinnedHeaderState for each position.
 */
public class EatAdapter extends BaseAdapter implements PullToRefreshView.PinnedHeaderAdapter {

	private Activity mAct ;
	 private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	 ViewHolder holder;
	 /**
	  * Holds the caller's list by reference, so changes the caller makes are seen once the list is
	  * redrawn.
	  */
	 private ArrayList<EatListEntity> mNewItems = new ArrayList<EatListEntity>();
	 public static final String TAG = "EatAdapter";
	private LinearLayout.LayoutParams mParam;
	/**
	 * One third of the screen width reported by Phone, in pixels; initLayoutParam uses it as a
	 * child height, so a 1080-pixel-wide screen gives 360.
	 */
	private int mWidth;
	private int index = 0;
	
	ObjectAnimator anim1,anim2,anim3,anim4;
	
	/**
	 * Computes the third-width once here, so a later change of screen width is not picked up by
	 * this adapter.
	 */
	public EatAdapter(Activity act, ArrayList<EatListEntity> list) {

		this.mAct = act;
		mNewItems = list;
		mInflater = LayoutInflater.from( act );
		mWidth = Phone.getPhone(mAct).getWidth();
		mWidth = mWidth / 3;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return mNewItems == null ? 0 : mNewItems.size();

	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Positions 0 and 1 report state 0 and every later position reports state 2; the meaning
		// of these values is decided by PullToRefreshView.
		if (position < 2)
			return 0;
		else
			return 2;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Builds a ViewHolder only when a row is first inflated; reused rows take it back from the
		// tag, so every field set below must be reset on each bind.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.eat_list_item, parent, false);
			
			holder.mEatListItemImg = (AsyncImageView)convertView.findViewById(R.id.mEatListItemImg);
			holder.mEatHeadIcon = (RoundImageView)convertView.findViewById(R.id.mEatHeadIcon);
			
			holder.mEatListItemPayStatusTxt = (TextView)convertView.findViewById(R.id.mEatListItemPayStatusTxt);
			holder.mEatListItemTimeTxt  = (TextView)convertView.findViewById(R.id.mEatListItemTimeTxt);
			holder.mEatListItemShopNameTxt = (TextView)convertView.findViewById(R.id.mEatListItemShopNameTxt);
			holder.mPublicAverPriceTxt = (TextView)convertView.findViewById(R.id.mPublicAverPriceTxt);
			holder.mEatListItemSexTxt = (TextView)convertView.findViewById(R.id.mEatListItemSexTxt);
			
			holder.mEatListSincereTxt = (TextView)convertView.findViewById(R.id.mEatListSincereTxt);
			holder.mEatListRankTxt  = (TextView)convertView.findViewById(R.id.mEatListRankTxt);
			holder.mPublicShopRatingBar  = (RatingBar)convertView.findViewById(R.id.mPublicShopRatingBar);
			
			holder.mEatListEatPeopleStatusTxt  = (TextView)convertView.findViewById(R.id.mEatListEatPeopleStatusTxt);
			holder.mEatListJoinGift  = (TextView)convertView.findViewById(R.id.mEatListJoinGift);
			holder.mEatListShuttleStatusTxt  = (TextView)convertView.findViewById(R.id.mEatListShuttleStatusTxt);
			
			holder.mPublicSeeStatusTxt  = (TextView)convertView.findViewById(R.id.mPublicSeeStatusTxt);
			holder.mPublicJoinStatusTxt  = (TextView)convertView.findViewById(R.id.mPublicJoinStatusTxt);
			holder.mPublicDistanceTxt  = (TextView)convertView.findViewById(R.id.mPublicDistanceTxt);
			
			index = position;
			holder.label1 = convertView.findViewById(R.id.label1);
			holder.label2 = convertView.findViewById(R.id.label2);
			
			holder.label1.setTag(index);
			holder.label2.setTag(index+1);
			
			// label1 and label2 hold children with the same ids, so each lookup goes through its
			// own label container to reach that block's own views.
			holder.labelLayout = (RelativeLayout)convertView.findViewById(R.id.label1).findViewById(R.id.labelLayout);
			holder.mLable1tab3 = (TextView)convertView.findViewById(R.id.label1).findViewById(R.id.mLable1tab3);
			holder.mLabletab2 = (ImageView)convertView.findViewById(R.id.label1).findViewById(R.id.mLabletab2);
			holder.mLabletab1 = (ImageView)convertView.findViewById(R.id.label1).findViewById(R.id.mLabletab1);
			
			holder.labelLayout_1 = (RelativeLayout)convertView.findViewById(R.id.label2).findViewById(R.id.labelLayout);
			holder.mLable1tab3_1 = (TextView)convertView.findViewById(R.id.label2).findViewById(R.id.mLable1tab3);
			holder.mLabletab2_1 = (ImageView)convertView.findViewById(R.id.label2).findViewById(R.id.mLabletab2);
			holder.mLabletab1_1 = (ImageView)convertView.findViewById(R.id.label2).findViewById(R.id.mLabletab1);
			
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();	
		}
		
		// The tags set at inflation are overwritten here so a reused row carries its current
		// position and position + 1.
		holder.label1.setTag(position);
		holder.label2.setTag(position + 1);
		
		holder.mEatListRankTxt.setText("");
		holder.mEatListSincereTxt.setText("");
		holder.mEatListSincereTxt.setText("诚意 " + mNewItems.get(position).sincerity );
		
		// avg_rating must hold a parseable float string, because Float.valueOf throws on null or
		// on bad text.
		holder.mPublicShopRatingBar.setRating( Float.valueOf(mNewItems.get(position).shop_info.avg_rating) );
		holder.mPublicAverPriceTxt.setText("");
		String price = mNewItems.get(position).avg_price;
		// A non-empty price must be an integer string, since Integer.valueOf throws otherwise; an
		// empty price or "0" hides the view but keeps its space with INVISIBLE.
		if( !TextUtils.isEmpty(price) && Integer.valueOf(price) != 0 ){
			holder.mPublicAverPriceTxt.setVisibility(View.VISIBLE);
			holder.mPublicAverPriceTxt.setText(mNewItems.get(position).avg_price +"/人");
		}else{
			holder.mPublicAverPriceTxt.setVisibility(View.INVISIBLE);
		}
		holder.mEatListItemShopNameTxt.setText("");
		holder.mEatListItemShopNameTxt.setText(mNewItems.get(position).shop_info.shop_name);
		// Latitude and longitude are parsed from strings. The distance view is removed with GONE
		// when the result is empty or the "unknown" placeholder text.
		String disStr = LbsManager.getPointDistance(Double.valueOf(mNewItems.get(position).shop_info.latitude), Double.valueOf(mNewItems.get(position).shop_info.longitude));
		if(!TextUtils.isEmpty(disStr) && !TextUtils.equals(disStr, "未知") ){
			holder.mPublicDistanceTxt.setVisibility(View.VISIBLE);
			holder.mPublicDistanceTxt.setText(disStr );
		}else{
			holder.mPublicDistanceTxt.setVisibility(View.GONE);
		}
		holder.mEatListItemTimeTxt.setText("");
		// event_time is in seconds, so it is multiplied by 1000 for milliseconds, formatted as
		// yyyy-MM-dd HH:mm, and that text is passed to TimeHelper with the same pattern.
		holder.mEatListItemTimeTxt.setText( TimeHelper.getFutureStrOther( TimeHelper.convertMilliSeconds2TimeStr(Long.valueOf(mNewItems.get(position).event_time) * 1000l, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm") );
		holder.mEatListEatPeopleStatusTxt.setText("");
		
		// Both views are made visible before the switches so a reused row does not keep a hidden
		// state; an is_have_gift value other than 0 or 1 leaves the gift view visible.
		holder.mEatListEatPeopleStatusTxt.setVisibility(View.VISIBLE);
		holder.mEatListJoinGift.setVisibility(View.VISIBLE);
		
		switch ( mNewItems.get(position).is_have_gift) {
		case 0:
			holder.mEatListJoinGift.setVisibility(View.GONE);
			break;
		case 1:
			holder.mEatListJoinGift.setVisibility(View.VISIBLE);
			break;
		}
		
		switch ( mNewItems.get(position).want_sex) {
		case 0:
			holder.mEatListEatPeopleStatusTxt.setText("不限男女");
			break;
		case 1:
			holder.mEatListEatPeopleStatusTxt.setText("限男士");
			break;
		case 2:
			holder.mEatListEatPeopleStatusTxt.setText("限女士");
			break;
		}
		
		switch (  mNewItems.get(position).how_go) {
		case 0:
			holder.mEatListShuttleStatusTxt.setVisibility(View.GONE);
			break;
		case 1:
			holder.mEatListShuttleStatusTxt.setVisibility(View.VISIBLE);
			holder.mEatListShuttleStatusTxt.setText("我接送");
			break;
		case 2:
			holder.mEatListShuttleStatusTxt.setVisibility(View.VISIBLE);
			holder.mEatListShuttleStatusTxt.setText("接送我");
			break;
		}
		
		// For a positive count, the first length-3 characters are enlarged 1.5 times. "12次浏览" has
		// length 5, so range 0 to 2 covers just the digits before the three-character suffix. A
		// zero count gets a space and no span.
		if( mNewItems.get(position).visit_count > 0 ){
			String tempStr = mNewItems.get(position).visit_count + "次浏览";
			SpannableString sps = new SpannableString(tempStr);
			TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0, (tempStr.length() - 3));
			holder.mPublicSeeStatusTxt.setText( sps );
		}else{
			holder.mPublicSeeStatusTxt.setText( mNewItems.get(position).visit_count +" 次浏览");
		}
		
		// Uses the same span rule as the visit count: "3人报名" has length 4, so only index 0, the
		// digit, is enlarged.
		if( mNewItems.get(position).join_total > 0 ){
			String tempStr = mNewItems.get(position).join_total + "人报名";
			SpannableString sps = new SpannableString(tempStr);
			TextViewLinkUtil.getRelativeSizeSpan(sps, 1.5f, 0, (tempStr.length() - 3));
			holder.mPublicJoinStatusTxt.setText(sps);
		}else{
			holder.mPublicJoinStatusTxt.setText( mNewItems.get(position).join_total + " 人报名");
		}
		
		// The first three positions get distinct badge backgrounds with no text, since the text
		// was cleared earlier. Later rows show position + 1, so position 4 shows "5", and any
		// position from 99 up shows "100+".
		switch (position) {
		case 0:
			holder.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank1_2x);
			break;
		case 1:
			holder.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank2_2x);
			break;
		case 2:	
			holder.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank3_2x);
			break;
		default:
			holder.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank_2x);
			if( (position + 1) >= 100){
				holder.mEatListRankTxt.setText( "100+" );	
			}else{
				holder.mEatListRankTxt.setText( String.valueOf((position + 1)) );	
			}
			break;
		}
		
		Drawable rightDrawable = null;
		// Text and icon are cleared first. For any sex value other than 1 or 2, the sex view also
		// has its background removed.
		holder.mEatListItemSexTxt.setText("");
		holder.mEatListItemSexTxt.setCompoundDrawables(null, null, null, null);
		// When is_hide_identity is 1, the age and icon are replaced by a placeholder text, but the
		// background still follows sex.
		switch ( mNewItems.get(position).sex ) {
		case 1:
			//显示男生的ICON
			if( mNewItems.get(position).is_hide_identity == 1 ){//不显示
				holder.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_boy_bg);
				holder.mEatListItemSexTxt.setText("报名后可见");
			}else{
				rightDrawable = mAct.getResources().getDrawable(R.drawable.eat_list_man);  
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its minimum size first or the icon would not appear.
				rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),rightDrawable.getMinimumHeight());
				holder.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_boy_bg);
				holder.mEatListItemSexTxt.setText( String.valueOf(mNewItems.get(position).age) );				
				holder.mEatListItemSexTxt.setCompoundDrawables(null, null, rightDrawable, null);
				holder.mEatListItemSexTxt.setCompoundDrawablePadding(10);
			}
			break;
		case 2:
			
			//显示女生的ICON
			if( mNewItems.get(position).is_hide_identity == 1 ){//不显示
				holder.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_girl_bg);
				holder.mEatListItemSexTxt.setText("报名后可见");
			}else{
				rightDrawable = mAct.getResources().getDrawable(R.drawable.eat_list_women);  
				rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),rightDrawable.getMinimumHeight());
				holder.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_girl_bg);
				holder.mEatListItemSexTxt.setText( String.valueOf(mNewItems.get(position).age) );		
				holder.mEatListItemSexTxt.setCompoundDrawables(null, null, rightDrawable, null);
				holder.mEatListItemSexTxt.setCompoundDrawablePadding(10);
			}
			break;
		default:
			holder.mEatListItemSexTxt.setBackgroundResource(0);
			break;
		}

		// The text is cleared first because who_pay 2 sets text only when want_sex is 0 or 1, and
		// any other value leaves this view empty.
		holder.mEatListItemPayStatusTxt.setText("");
		Trace.i(TAG, "mNewItems.get(position).who_pay: "+mNewItems.get(position).who_pay );
		switch ( mNewItems.get(position).who_pay) {
		case 0:
			//发起人付款
			holder.mEatListItemPayStatusTxt.setText("我请客");
			break;
		case 1:
			holder.mEatListItemPayStatusTxt.setText("AA");
			break;
		case 2:
			if( mNewItems.get(position).want_sex == 0 ){
				holder.mEatListItemPayStatusTxt.setText("你请客");
			}else if( mNewItems.get(position).want_sex == 1 ){
				holder.mEatListItemPayStatusTxt.setText("当然你请客");
			}
			break;
		}
		
		holder.mEatListItemImg.setUrl(mNewItems.get(position).img_url);
		
		// A new listener is attached on every bind. It captures the final position, so a reused
		// row always opens the entry it now shows.
		holder.mEatListItemImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(mAct, EatDetail.class);
				// Passes a 1-based index, matching the rank shown in the row, with is_add_visit
				// set to 1 along with the publisher uid and event id.
				i.putExtra("index", position + 1);
				i.putExtra("is_add_visit", 1);
				i.putExtra("publish_uid", mNewItems.get(position).publish_uid );
				i.putExtra("event_id", mNewItems.get(position).event_id);
				mAct.startActivity(i);
			}
		});
		
		holder.mEatHeadIcon.setUrl(mNewItems.get(position).face_url);
		// The publisher uid is stored as the icon's tag, and the click handler reads it back to
		// build the profile address.
		holder.mEatHeadIcon.setTag(mNewItems.get(position).publish_uid);
		
		holder.mEatHeadIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hidden identity is checked when the click happens, against the entry at that
				// position in the list at that time.
				if( mNewItems.get(position).is_hide_identity == 1 ){//保密
					Trace.showShortToast( mAct.getResources().getString(R.string.hideHeadViewStr) );
				}else{
					if( v.getTag() != null ){
						// Opens a web profile page with the tag's uid appended as the uid query
						// parameter; nothing happens if the tag is null.
						ScreenManager.showWeb(mAct, "http://api.eatapp.example/home/index?uid=" + v.getTag().toString(), null, false);
					}
				}
			}
		});
		
		// Each label block shows only when its text field is non-empty; categories feed the first
		// block and eat_tag feeds the second.
		if( TextUtils.isEmpty(mNewItems.get(position).categories) ){
			holder.label1.setVisibility(View.GONE);
		}else{
			holder.label1.setVisibility(View.VISIBLE);
			holder.mLable1tab3.setText(mNewItems.get(position).categories);
		}
		
		if( TextUtils.isEmpty(mNewItems.get(position).eat_tag) ){
			holder.label2.setVisibility(View.GONE);
		}else{
			holder.label2.setVisibility(View.VISIBLE);
			holder.mLable1tab3_1.setText(mNewItems.get(position).eat_tag);
		}

		//加入动画
		executeAima(holder.mLabletab1,holder.mLabletab2,holder.mLable1tab3);
		executeAima(holder.mLabletab1_1,holder.mLabletab2_1,holder.mLable1tab3_1);
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so a reused row does not repeat findViewById; one instance is
	 * stored as the tag of each inflated row.
	 */
	static class ViewHolder {
		
		public AsyncImageView mEatListItemImg;
		public RoundImageView mEatHeadIcon;
		public TextView mEatListItemPayStatusTxt;
		public TextView mEatListItemTimeTxt;
		public TextView mEatListItemShopNameTxt;
		public TextView mPublicAverPriceTxt;
		public TextView mEatListItemSexTxt;
		
		public TextView mEatListSincereTxt;
		public TextView mEatListRankTxt;
		public RatingBar mPublicShopRatingBar;
		
		public TextView mEatListEatPeopleStatusTxt;
		public TextView mEatListJoinGift;
		public TextView mEatListShuttleStatusTxt;

		public TextView mPublicSeeStatusTxt;
		public TextView mPublicJoinStatusTxt;
		public TextView mPublicDistanceTxt;
		/**
		 * label1 and label2 are the two label containers, and the six fields below are their icons
		 * and text, with the _1 fields taken from label2.
		 */
		public View label1,label2;//标签

		public RelativeLayout labelLayout,labelLayout_1;
		public ImageView mLabletab1,mLabletab2;
		public TextView mLable1tab3;
		public ImageView mLabletab1_1,mLabletab2_1;
		public TextView mLable1tab3_1;
		// 标签结束
		
	}
	
	//初始化布局 
	public void initLayoutParam(LinearLayout v){
		// Each child must be a RelativeLayout whose params are LinearLayout.LayoutParams, or the
		// casts throw ClassCastException. Only the height is changed, to one third of the screen
		// width.
		for( int i=0; i<v.getChildCount(); i++ ){
			RelativeLayout child = (RelativeLayout) v.getChildAt(i);
			mParam = (LinearLayout.LayoutParams) child.getLayoutParams();
			mParam.height = mWidth;
			child.setLayoutParams(mParam);
		}
	}
	public void executeAnim(){
		

	}
	/**
	 * 动画
	 */
	private void executeAima(final View view1,final View view2,final View view3) {
		// Only view1 and view2 are null-checked, yet view3 is also made visible here, so callers
		// pass a non-null text view as the third argument.
		if (view1 != null && view2 != null) {
			view1.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
			view3.setVisibility(View.VISIBLE);
			
			Animation anim1 =AnimationUtils.loadAnimation(mAct, R.anim.litter_point_scale);
			                  
			final Animation anim2 =AnimationUtils.loadAnimation(mAct, R.anim.big_point_scale);

			// When the second animation ends, all three views are set to GONE, so the animated
			// labels disappear after they play. The first animation has no listener and does not
			// affect visibility.
			anim2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					view1.setVisibility(View.GONE);
					view2.setVisibility(View.GONE);
					view3.setVisibility(View.GONE);

				}
			});

			// Both animations start together, each loaded fresh from resources on every call so
			// that rows never share one Animation instance.
			view1.startAnimation(anim1);
			view2.startAnimation(anim2);
		}

	}
}
