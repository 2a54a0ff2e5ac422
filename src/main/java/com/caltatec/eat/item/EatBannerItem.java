/*
 * Shows a swipeable banner as one row of a multi-type RecyclerView list. The shared Creator
 * inflates the banner row, and its holder finds the pager and the dot indicator. onBindViewHolder
 * then gives the pager a new adapter over the list that updateInfo stored, and links the indicator
 * to it. Each page shows one entry's image. Tapping it opens a shop detail screen or a web page,
 * depending on the entry's type.
 */
package com.caltatec.eat.item;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.entity.EatListBannerEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.base.recyclerView.MultiBaseItem;
import com.caltatec.eat.series.ShopDetail;
import com.obrora.CircleIndicator;

import java.util.ArrayList;

public class EatBannerItem extends MultiBaseItem {

	/**
	 * Replaces the list the pages read from. It only shows up after the next bind, because each
	 * bind builds a new adapter over the current list.
	 */
	public void updateInfo(ArrayList<EatListBannerEntity> list_banner) {
		this.mBanner = list_banner;
	}

	/**
	 * One Creator is shared by all instances, so the list can inflate this row type without an
	 * item instance.
	 */
	static final Creator GREATOR = new Creator() {
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eat_banner, parent, false);
			return new BannerViewHodler(view);
		}
	};
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, Context context) {
		BannerViewHodler mHodler = (BannerViewHodler) vh;
		// The adapter is set before the indicator is attached, so the indicator sees the page
		// count when it links to the pager.
		mHodler.eatPager.setAdapter(new PageAdapter());
		mHodler.eatPagePoints.setViewPager(mHodler.eatPager);
	}
	
	
	@Override
	public Creator getCreator() {
		return GREATOR;
	}
	
	private ArrayList<EatListBannerEntity> mBanner;
	
	class PageAdapter extends PagerAdapter {

		@Override
		public int getCount()
		{
			// A null list gives zero pages, so the pager stays empty and nothing indexes into the
			// list.
			return mBanner == null ? 0 : mBanner.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// Each page key is the page view itself, because instantiateItem returns that view.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.eat_fragment1, container, false);
			AsyncImageView mEatView1 = (AsyncImageView) view.findViewById(R.id.mEatView1);
			mEatView1.setUrl(mBanner.get(position).img_path);
			mEatView1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Context context = v.getContext();
					// The entry is read again at tap time. Type 1 opens the shop screen with the
					// entry's shop id, type 2 opens its link in a web view, and any other type
					// does nothing.
					switch (mBanner.get(position).type) 
					{
					case 1:
						Intent eatShop = new Intent();
						eatShop.setClass(context,ShopDetail.class);
						eatShop.putExtra("shopId",mBanner.get(position).shop_id);
						eatShop.putExtra("_sid","recommend");
						context.startActivity(eatShop);
						break;
					case 2:
						ScreenManager.showWeb(context,mBanner.get(position).link_url ,null);
						break;
						
					default:
						break;
					}
				}
			});
			container.addView(view);
			return view;
		}

	}

	
	final static class BannerViewHodler extends RecyclerView.ViewHolder {
		public ViewPager eatPager;
		public CircleIndicator eatPagePoints;

		public BannerViewHodler(View itemView) {
			super(itemView);
			eatPager = (ViewPager) itemView.findViewById(R.id.mEatPager);
			eatPagePoints = (CircleIndicator) itemView.findViewById(R.id.mEatPagePoints);
		}
	}
}
