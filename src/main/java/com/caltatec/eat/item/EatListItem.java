/*
 * Fills one event row of a RecyclerView list from an EatListEntity and a sincerity threshold given
 * at construction. The shared Creator inflates the row. The holder looks up every child view once
 * and starts the label animations. onBindViewHolder then writes each view from the entity. Spans
 * enlarge the numbers, empty or zero values hide their views, and switches map integer codes to
 * labels and drawables. Click listeners open the event detail screen or the publisher's web page.
 * Holders are reused across rows, so most views are cleared or set on each bind before the
 * entity's values are applied.
 */
package com.caltatec.eat.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.EatListEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.base.recyclerView.MultiBaseItem;
import com.caltatec.eat.series.EatDetail;
import com.eltevan.baidu.LbsManager;
import com.solnevel.framework.util.Trace;
import com.util.TextViewLinkUtil;
import com.util.TimeHelper;
import com.obrora.makeramen.RoundImageView;

public class EatListItem extends MultiBaseItem {

	private EatListEntity mInfo;
	/**
	 * Lowest sincerity score that gets the larger, yellow highlight; lower scores are only
	 * enlarged a little.
	 */
	private int highlight_sincerity;
	
	public EatListItem(EatListEntity info, int highlight_sincerity) {
		mInfo = info;
		this.highlight_sincerity = highlight_sincerity;
	}
	
	/**
	 * One Creator is shared by all rows of this type, so the adapter can create holders without an
	 * item instance.
	 */
	static final Creator CREATOR = new Creator() {
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eat_list_item, parent, false);
			return new EatItemViewHolder(view);
		}
	};
	
	@Override
	public Creator getCreator() {
		return CREATOR;
	}
	
	/**
	 * 给标签的图标和文字加缩放动画
	 * @param litter
	 * @param big
	 * @param text
	 * */
	private static void executeAima(final View litter, final View big, final View text, Context mContext){
		// Only the big-point animation has a listener. It shows all three views when that
		// animation starts and sets all three GONE when it ends. The text view gets no animation
		// of its own, only these visibility changes.
		final Animation mAi =AnimationUtils.loadAnimation(mContext, R.anim.litter_point_scale);
		Animation mAi_big =AnimationUtils.loadAnimation(mContext, R.anim.big_point_scale);
		mAi_big.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				litter.setVisibility(View.VISIBLE);
				big.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				litter.setVisibility(View.GONE);
				big.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
		});
		
		litter.startAnimation(mAi);
		big.startAnimation(mAi_big);
		
	}
	
	private static final String TAG = "EatItem";
	
	/**
	 * 布局的绑定
	 * */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, final Context context) {
		EatItemViewHolder mItem = (EatItemViewHolder) vh;
		mItem.mEatListRankTxt.setText("");//排名
		mItem.mEatListSincereTxt.setText(""); //诚意段
		
		// The prefix is three characters, so spans from index 2 cover the space and the number.
		// For example, sincerity 85 gives "诚意 85" of length 5, and the span 2..5 styles " 85":
		// 1.5x and yellow at or above the threshold, otherwise 1.3x.
		String tempSincerStr = "诚意 " + mInfo.sincerity;
		
		SpannableString spstr = new SpannableString(tempSincerStr);
		if (mInfo.sincerity >= highlight_sincerity) {
			TextViewLinkUtil.getRelativeSizeSpan(spstr,1.5f,2,tempSincerStr.length());
			TextViewLinkUtil.getForegroundColorSpan(spstr,context.getResources().getColor(R.color.yellow_f3f4),2,tempSincerStr.length());
		} else {
			TextViewLinkUtil.getRelativeSizeSpan(spstr,1.3f,2,tempSincerStr.length());
		}
		
		mItem.mEatListSincereTxt.setText(spstr); //诚意段
		// An empty rating shows as 0 stars. Any other text must parse as a float, or Float.valueOf
		// throws NumberFormatException.
		mItem.mPublicShopRatingBar.setRating(TextUtils.isEmpty(mInfo.shop_info.avg_rating) ? 0f : Float.valueOf(mInfo.shop_info.avg_rating));
		
		mItem.mPublicAverPriceTxt.setText("");//人均
		// isEmpty is checked first, so Integer.valueOf never sees an empty string. A value of "0"
		// hides the price the same way an empty one does, and any non-integer text throws.
		if (TextUtils.isEmpty(mInfo.avg_price) || Integer.valueOf(mInfo.avg_price) == 0) 
		{
			mItem.mPublicAverPriceTxt.setVisibility(View.GONE);
		} else {
			mItem.mPublicAverPriceTxt.setVisibility(View.VISIBLE);
			mItem.mPublicAverPriceTxt.setText(mInfo.avg_price + context.getString(R.string.person_avg));
		}
		mItem.mEatListItemShopNameTxt.setText("");//店名
		mItem.mEatListItemShopNameTxt.setText(mInfo.shop_info.shop_name);  
		//距离
		String disStr = LbsManager.getPointDistance(Double.valueOf(mInfo.shop_info.latitude), Double.valueOf(mInfo.shop_info.longitude));
		// The distance view is hidden both when LbsManager returns an empty string and when it
		// returns the literal "未知".
		if (TextUtils.isEmpty(disStr) || TextUtils.equals(disStr, "未知")) 
		{
			mItem.mPublicDistanceTxt.setVisibility(View.GONE);
		}else{
			mItem.mPublicDistanceTxt.setVisibility(View.VISIBLE);
			mItem.mPublicDistanceTxt.setText(disStr);
		}
		//时间
		mItem.mEatListItemTimeTxt.setText(""); 
		// event_time holds seconds; multiplying by 1000 gives milliseconds. The result is
		// formatted with one pattern, and TimeHelper reads it back with that same pattern.
		mItem.mEatListItemTimeTxt.setText(TimeHelper.getFutureStrOther(TimeHelper.convertMilliSeconds2TimeStr(Long.valueOf(mInfo.event_time)*1000, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm"));
		
		mItem.mEatListEatPeopleStatusTxt.setText("");//约饭性别
		mItem.mEatListEatPeopleStatusTxt.setVisibility(View.VISIBLE);
		// The gift view starts visible. Code 0 hides it, 1 shows it, and any other code leaves it
		// visible.
		mItem.mEatListJoinGift.setVisibility(View.VISIBLE);
		switch (mInfo.is_have_gift) {
		case 0:
			mItem.mEatListJoinGift.setVisibility(View.GONE);
			break;
		case 1:
			mItem.mEatListJoinGift.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		// Codes 0, 1 and 2 each set a label. Any other code leaves the text empty, because it was
		// cleared just above.
		switch (mInfo.want_sex) {
		case 0:
			mItem.mEatListEatPeopleStatusTxt.setText("不限男女");
			break;
		case 1:
			mItem.mEatListEatPeopleStatusTxt.setText("限男士");
			break;
		case 2:
			mItem.mEatListEatPeopleStatusTxt.setText("限女士");
			break;
		default:
			break;
		}
		// Code 0 hides the shuttle view, and 1 and 2 show it with their label. Any other code
		// leaves the view exactly as the holder's previous bind left it.
		switch (mInfo.how_go) {
		case 0:  //不需要接送
			mItem.mEatListShuttleStatusTxt.setVisibility(View.GONE);
			break;
		case 1:  //我接送
			mItem.mEatListShuttleStatusTxt.setVisibility(View.VISIBLE);
			mItem.mEatListShuttleStatusTxt.setText("我接送");
			break;
		case 2:  //需接送
			mItem.mEatListShuttleStatusTxt.setVisibility(View.VISIBLE);
			mItem.mEatListShuttleStatusTxt.setText("需接送我");
			break;
		default:
			break;
		}

		// Subtracting 3 drops the three-character suffix from the span. For example, 12 gives
		// "12次浏览" of length 5, so span 0..2 enlarges only "12". A count of zero is set as plain
		// text with a space.
		if (mInfo.visit_count > 0) {
			String tempStr = mInfo.visit_count + "次浏览";  // 公共 浏览
			SpannableString sps = new SpannableString(tempStr);
			TextViewLinkUtil.getRelativeSizeSpan(sps,1.5f,0,tempStr.length() - 3);
			mItem.mPublicSeeStatusTxt.setText(sps);
		}else{
			mItem.mPublicSeeStatusTxt.setText(mInfo.visit_count+" 次浏览");  // 公共 浏览
		}
		
		// Same pattern as the view count: the span covers only the number before the
		// three-character suffix, and zero gets plain text.
		if (mInfo.join_total>0) {
			String tempStr = mInfo.join_total + "人报名";  // 公共 报名人数
			SpannableString sps = new SpannableString(tempStr);
			TextViewLinkUtil.getRelativeSizeSpan(sps,1.5f,0,tempStr.length() - 3);
			mItem.mPublicJoinStatusTxt.setText(sps);
		}else{
			mItem.mPublicJoinStatusTxt.setText(mInfo.join_total + " 人报名");  // 公共 报名人数
		}
		
		// position is 0-based. Positions 0 to 2 get medal backgrounds and keep the text cleared
		// above. Others show position+1, so 7 shows "8" and 100 shows "101". Anything above 100
		// shows "100+". Both inner branches set the same text.
		switch (mInfo.position) {
		case 0:
			mItem.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank1_2x);
			break;
		case 1:
			mItem.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank2_2x);
			break;
		case 2:
			mItem.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank3_2x);
			break;
		default:
			mItem.mEatListRankTxt.setBackgroundResource(R.drawable.eat_rank_2x); //排名
			if (mInfo.position > 100) {
				mItem.mEatListRankTxt.setText("100+");
			} else {
				if (String.valueOf(mInfo.position+1).length()>1) {
					mItem.mEatListRankTxt.setText(String.valueOf(mInfo.position+1));
				}else{
					mItem.mEatListRankTxt.setText(String.valueOf(mInfo.position+1));
				}
			}
			break;
		}
		
		// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
		// minimum size first. A hidden identity shows a placeholder and clears the icon. An
		// unknown sex code clears the background, text and icon.
		Drawable maleDrawable = null;
		switch (mInfo.sex) {
		case 1:   //男生
			if (mInfo.is_hide_identity == 1) {
				mItem.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_boy_bg);
				mItem.mEatListItemSexTxt.setText("报名后可见");
				mItem.mEatListItemSexTxt.setCompoundDrawables(null, null, null, null);
			}else{
				maleDrawable = context.getResources().getDrawable(R.drawable.eat_list_man);  //男士
				maleDrawable.setBounds(0, 0, maleDrawable.getMinimumWidth(), maleDrawable.getMinimumHeight());
				mItem.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_boy_bg);
				mItem.mEatListItemSexTxt.setText(String.valueOf(mInfo.age));
				mItem.mEatListItemSexTxt.setCompoundDrawables(null, null, maleDrawable, null);
				mItem.mEatListItemSexTxt.setCompoundDrawablePadding(10);
			}
			break;
		case 2:   //女生 
			if (mInfo.is_hide_identity == 1) {
				mItem.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_girl_bg);
				mItem.mEatListItemSexTxt.setText("报名后可见");
				mItem.mEatListItemSexTxt.setCompoundDrawables(null, null, null, null);
			} else {
				maleDrawable = context.getResources().getDrawable(R.drawable.eat_list_women);
				maleDrawable.setBounds(0, 0, maleDrawable.getMinimumWidth(), maleDrawable.getMinimumHeight());
				mItem.mEatListItemSexTxt.setBackgroundResource(R.drawable.eat_girl_bg);
				mItem.mEatListItemSexTxt.setText(String.valueOf(mInfo.age));
				mItem.mEatListItemSexTxt.setCompoundDrawables(null, null, maleDrawable, null);
				mItem.mEatListItemSexTxt.setCompoundDrawablePadding(10);
			}
			break;
		default:
			mItem.mEatListItemSexTxt.setBackgroundResource(0);
			mItem.mEatListItemSexTxt.setText("");
			mItem.mEatListItemSexTxt.setCompoundDrawables(null, null, null, null);
			break;
		}
		
		mItem.mEatListItemPayStatusTxt.setText("");
		Trace.i(TAG, "mInfo.who_pay: " + mInfo.who_pay);
		// Code 2 depends on want_sex. A want_sex other than 0 or 1 leaves the text empty, because
		// it was cleared above.
		switch (mInfo.who_pay) {
		case 0:
			mItem.mEatListItemPayStatusTxt.setText("我请客");
			break;
		case 1:
			mItem.mEatListItemPayStatusTxt.setText("AA");
			break;
		case 2:
			if (mInfo.want_sex == 0) {
				mItem.mEatListItemPayStatusTxt.setText("你请客");
			}else if (mInfo.want_sex == 1) {
				mItem.mEatListItemPayStatusTxt.setText("当然你请客");
			}
			break;
		default:
			break;
		}

		mItem.mEatListItemImg.setUrl(mInfo.img_url);
		// The listener reads mInfo when tapped. It passes the 1-based rank as the index, plus a
		// visit flag, the publisher id and the event id.
		mItem.mEatListItemImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(context, EatDetail.class);
				i.putExtra("index", mInfo.position + 1);
				i.putExtra("is_add_visit", 1);
				i.putExtra("publish_uid", mInfo.publish_uid);
				i.putExtra("event_id", mInfo.event_id);
				context.startActivity(i);
			}
		});
		mItem.mEatHeadIcon.setUrl(mInfo.face_url);
		// The publisher uid is stored on the view, and the click handler reads it back. A null tag
		// opens nothing.
		mItem.mEatHeadIcon.setTag(mInfo.publish_uid);
		mItem.mEatHeadIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Publishers with hidden identity get a toast instead of a page. Otherwise,
				// context is cast to Activity, so it must be an Activity when the row is clicked.
				if (mInfo.is_hide_identity == 1) {
					Trace.showShortToast(context.getResources().getString(R.string.hideHeadViewStr));
				} else {
					if (v.getTag()!=null) {
						ScreenManager.showWeb((Activity) context,
								"http://api.app.example/home/index?uid=" + v.getTag().toString(), null, false);
					}
				}
			}
		});
		
		// Each label block is hidden when its text is empty, so an empty label takes no space in
		// the row.
		if (TextUtils.isEmpty(mInfo.categories)) {
			mItem.label1.setVisibility(View.GONE);
		} else {
			mItem.label1.setVisibility(View.VISIBLE);
			mItem.mLable1tab3.setText(mInfo.categories);
		}
		
		if (TextUtils.isEmpty(mInfo.eat_tag)) {
			mItem.label2.setVisibility(View.GONE);
		} else {
			mItem.label2.setVisibility(View.VISIBLE);
			mItem.mLable1tab3_1.setText(mInfo.eat_tag);
		}
		
	}
	public static class EatItemViewHolder extends RecyclerView.ViewHolder {

		public EatItemViewHolder(View itemView) {
			super(itemView);
			mEatListItemImg = (AsyncImageView) itemView.findViewById(R.id.mEatListItemImg);
			mEatHeadIcon = (RoundImageView) itemView.findViewById(R.id.mEatHeadIcon);
			mEatListItemPayStatusTxt = (TextView) itemView.findViewById(R.id.mEatListItemPayStatusTxt);
			mEatListItemTimeTxt  = (TextView) itemView.findViewById(R.id.mEatListItemTimeTxt);
			mEatListItemShopNameTxt = (TextView) itemView.findViewById(R.id.mEatListItemShopNameTxt);
			mPublicAverPriceTxt = (TextView) itemView.findViewById(R.id.mPublicAverPriceTxt);
			mEatListItemSexTxt = (TextView) itemView.findViewById(R.id.mEatListItemSexTxt);
			mEatListSincereTxt = (TextView) itemView.findViewById(R.id.mEatListSincereTxt);
			mEatListRankTxt = (TextView) itemView.findViewById(R.id.mEatListRankTxt);
			mPublicShopRatingBar = (RatingBar) itemView.findViewById(R.id.mPublicShopRatingBar);
			mEatListJoinGift = (TextView) itemView.findViewById(R.id.mEatListJoinGift);
			mEatListEatPeopleStatusTxt = (TextView) itemView.findViewById(R.id.mEatListEatPeopleStatusTxt);
			mEatListShuttleStatusTxt = (TextView) itemView.findViewById(R.id.mEatListShuttleStatusTxt);
			mPublicSeeStatusTxt = (TextView) itemView.findViewById(R.id.mPublicSeeStatusTxt);
			mPublicJoinStatusTxt = (TextView) itemView.findViewById(R.id.mPublicJoinStatusTxt);
			mPublicDistanceTxt = (TextView) itemView.findViewById(R.id.mPublicDistanceTxt);
			// label1 and label2 contain child views with the same ids. Each lookup is scoped to
			// its own label so the two sets stay distinct.
			label1 = itemView.findViewById(R.id.label1);
			label2 = itemView.findViewById(R.id.label2);
			
			labelLayout = (RelativeLayout) itemView.findViewById(R.id.label1).findViewById(R.id.labelLayout);
			mLable1tab3 = (TextView) itemView.findViewById(R.id.label1).findViewById(R.id.mLable1tab3);
			mLabletab2 = (ImageView) itemView.findViewById(R.id.label1).findViewById(R.id.mLabletab2);
			mLabletab1 = (ImageView) itemView.findViewById(R.id.label1).findViewById(R.id.mLabletab1);
			
			labelLayout_1 = (RelativeLayout) itemView.findViewById(R.id.label2).findViewById(R.id.labelLayout);
			mLable1tab3_1 = (TextView) itemView.findViewById(R.id.label2).findViewById(R.id.mLable1tab3);
			mLabletab2_1 = (ImageView) itemView.findViewById(R.id.label2).findViewById(R.id.mLabletab2);
			mLabletab1_1 = (ImageView) itemView.findViewById(R.id.label2).findViewById(R.id.mLabletab1);
			
			// The animations start once, when the holder is created. Rebinding a recycled holder
			// does not start them again.
			executeAima(mLabletab1, mLabletab2, mLable1tab3, itemView.getContext());
			executeAima(mLabletab1_1, mLabletab2_1, mLable1tab3_1, itemView.getContext());
		}
		
		AsyncImageView mEatListItemImg;
		RoundImageView mEatHeadIcon;
		TextView mEatListItemPayStatusTxt;
		TextView mEatListItemTimeTxt;
		TextView mEatListItemShopNameTxt;
		TextView mPublicAverPriceTxt;
		TextView mEatListItemSexTxt;
		TextView mEatListSincereTxt;
		TextView mEatListRankTxt;
		RatingBar mPublicShopRatingBar;
		TextView mEatListJoinGift;
		TextView mEatListEatPeopleStatusTxt;
		TextView mEatListShuttleStatusTxt;
		TextView mPublicSeeStatusTxt;
		TextView mPublicJoinStatusTxt;
		TextView mPublicDistanceTxt;
		View label1 ;
		View label2 ;  
		RelativeLayout labelLayout;
		public TextView mLable1tab3;
		public ImageView mLabletab2;
		public ImageView mLabletab1;
		
		RelativeLayout labelLayout_1;
		public TextView mLable1tab3_1;
		public ImageView mLabletab2_1;
		public ImageView mLabletab1_1;
		
	}
}
