/*
 * Produces a banner row holding a ViewPager of shop images with a dot indicator. Each getView call
 * builds a new MyPageAdapter. That adapter copies the item list into the shared mBanner, inflates
 * one page view per banner and puts a fresh PointView into the dots container. The page-change
 * listener then moves whichever PointView mPointView holds at that moment. Tapping a banner opens
 * the shop detail screen for that banner's shop.
 */
package com.caltatec.eat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.entity.EatListBannerEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.eat.series.ShopDetail;
import com.obrora.PointView;

import java.util.ArrayList;

public class EatPagerAdapter extends PagerAdapter {
 	public static final String TAG = "EatAdapter";

	/**
	 * Replaced by each MyPageAdapter constructor and read by the page-change listener.
	 */
	PointView mPointView;
	private Activity mAct;
	
	private ArrayList<EatListBannerEntity> mNewItems = new ArrayList<EatListBannerEntity>();
	private LayoutInflater mInflater;
	/**
	 * Shared by every MyPageAdapter this adapter creates. Each construction clears it and refills
	 * it from the list passed in.
	 */
	public ArrayList<EatListBannerEntity> mBanner;

	public EatPagerAdapter(Activity mAct, ArrayList<EatListBannerEntity> mList) {
		mBanner = new ArrayList<EatListBannerEntity>();
		this.mAct = mAct;
		mNewItems = mList;
		mInflater = LayoutInflater.from(mAct);
	}

	@Override
	public int getCount() {
		return null == mNewItems ? 0 : mNewItems.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return false;
	}
	
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}
	
    public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
        
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.eat_banner, null);
			holder.mEatPager = (ViewPager) view.findViewById(R.id.mEatPager);
			holder.mEatPagePoints = (LinearLayout) view.findViewById(R.id.mEatPagePoints);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.mEatPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int mPos) {
				if (mPointView != null) {
					mPointView.setPos(mPos);
					mPointView.invalidate();
				}
			}
		});
		// A new page adapter is built on every bind, so the pages and dots reflect mNewItems as it
		// is at bind time.
		holder.mEatPager.setAdapter(new MyPageAdapter(mNewItems, holder.mEatPagePoints));
		
		return view;
    }
	
	static class ViewHolder {
		public ViewPager mEatPager;
		public LinearLayout mEatPagePoints;
	}
	
	class MyPageAdapter extends PagerAdapter {
		private ArrayList<View> mViews;

		public MyPageAdapter(ArrayList<EatListBannerEntity> banner_list, LinearLayout mPagePoints) {
			mViews = new ArrayList<View>();
			mBanner.clear();
			mBanner.addAll(banner_list);
			mViews.clear();
			// One page view per banner is inflated up front and kept, so instantiateItem reuses
			// the same view for a given position.
			for (int j = 0; j < mBanner.size(); j++) {
				mViews.add(mInflater.inflate(R.layout.eat_fragment1, null, false));
			}
			
			// Starts the indicator at position 0 with one dot per banner and replaces any
			// indicator already in the container.
			mPointView = new PointView(mAct, 0, mBanner.size());
			
			mPagePoints.removeAllViews();
			mPagePoints.addView(mPointView);
		}

		@Override
		public int getCount() {
			return null == mBanner ? 0 : mBanner.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes only the stored view, which stays in mViews for the next instantiateItem at
			// that position.
			container.removeView(mViews.get(position));
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			View view = mViews.get(position);
			final AsyncImageView mEatView1 = (AsyncImageView) view.findViewById(R.id.mEatView1);
			
			mEatView1.setUrl(mBanner.get(position).img_path);
			
			mEatView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent eatShop = new Intent();
					eatShop.setClass(mAct, ShopDetail.class);
					// Sends the banner's shop id and a fixed source tag to ShopDetail.
					eatShop.putExtra("shopId", mBanner.get(position).shop_id);
					eatShop.putExtra("_sid", "recommend");
					mAct.startActivity(eatShop);
				}
			});
			
			container.addView(view);
			
			return mViews.get(position);
		}
	}
}
