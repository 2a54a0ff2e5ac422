/*
 * Shows a paged list of eat entries fetched by POST, with an optional banner header and a pinned
 * filter bar that follows the pull-to-refresh offset. A header refresh first looks up province and
 * city through LbsManager when neither is known. sendRequest then posts either the custom filter
 * in mPostData or the location fields, plus last_id for footer pages and coordinates when both are
 * positive. mCallback clears the list in header mode, appends rows, syncs the banner and stores
 * the paging cursor, show flags and filter texts that later requests and the filter bar read. The
 * broadcast receiver, the filter button and onActivityResult start a header refresh directly, and
 * refreshByCity resets the filter before calling refreshUi.
 */
package com.caltatec.eat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.EatListBannerEntity;
import com.entity.EatListEntity;
import com.entity.EatListEntityBack;
import com.caltatec.R;
import com.caltatec.base.BaseRecycleFragment;
import com.caltatec.base.IUIRefresh;
import com.caltatec.base.IUIRefresh.RefreshMode;
import com.caltatec.base.item.DefaultNoneItem;
import com.caltatec.eat.item.EatBannerItem;
import com.caltatec.eat.item.EatListItem;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.callback.ICallback;
import com.solnevel.framework.volley.network.watch.AbstractWatch;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.MIUIUtils;
import com.util.PixelDpHelper;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EatListFragment extends BaseRecycleFragment<EatListEntityBack> implements PtrUIHandler {

	protected static final String TAG = "";
	/**
	 * Set from has_more in each accepted response; a value of 1 means another page exists, as
	 * reported by hasMorePage.
	 */
	protected int hasMore;
	/**
	 * Paging cursor from the last accepted response, posted as last_id only on footer requests.
	 */
	protected String lastId;
	/**
	 * Mode of the most recent refresh; the shared callback reads it to decide whether to clear the
	 * list, so it must be set before a request is sent.
	 */
	protected IUIRefresh.RefreshMode mRefreshMode;

	public double lat, lng;
	/**
	 * Preformatted query fragment from a filter screen or refreshByCity; when non-empty,
	 * sendRequest posts it instead of the separate loc_prov and loc_city fields.
	 */
	private String mPostData;
	private TextView mFilterHeadTxt;
	private TextView mFilterHeadTxtBtn;
	/**
	 * Static, so the latest filter texts are shared by every instance of this fragment.
	 */
	public static String mFilterStr, mFilterDefault;
	public String mCity, mProv;
	private EatBannerItem mBannerHeaderItem;
	private View mPindView;
	/**
	 * Flags echoed from the last accepted response and appended by getPostData.
	 */
	private int show_all, show_prov, show_near;
	private ImageView mEatPubGoneArrow;

	/**
	 * Starts from mPostData, turning null into an empty string, and adds loc_prov and loc_city
	 * only when the fragment lacks those keys and a value exists; the three show flags are always
	 * added. Example: empty mPostData, mProv "A", empty mCity and flags 1, 0, 1 give
	 * "&loc_prov=A&show_all=1&show_prov=0&show_near=1".
	 */
	public String getPostData() {
		if (TextUtils.isEmpty(mPostData)) mPostData = "";
		StringBuilder b = new StringBuilder(mPostData);
		if (!mPostData.contains("loc_prov") && !TextUtils.isEmpty(mProv)) {
			b.append("&loc_prov=");
			b.append(mProv);
		}
		if (!mPostData.contains("loc_city") && !TextUtils.isEmpty(mCity)) {
			b.append("&loc_city=");
			b.append(mCity);
		}
		b.append("&show_all=");
		b.append(show_all);
		b.append("&show_prov=");
		b.append(show_prov);
		b.append("&show_near=");
		b.append(show_near);
		return b.toString();
	}

	/**
	 * The callback writes into these text views and onUIPositionChange moves mPindView, so this
	 * must run before any response or pull event arrives.
	 */
	public void addPindView(View view) {
		mPindView = view;
		mFilterHeadTxt = (TextView) mPindView.findViewById(R.id.mFilterHeadEatTxt);
		mFilterHeadTxtBtn = (TextView) mPindView.findViewById(R.id.mFilterHeadTxtBtn);
		mFilterHeadTxtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the custom filter makes the next request fall back to the province and
				// city fields.
				if (!TextUtils.isEmpty(mPostData)) mPostData = "";
				doSomethingWhenRefresh(RefreshMode.HEADER);
			}
		});
		// Registers this fragment for pull-to-refresh position events so the pinned bar can follow
		// the pull.
		addUIHandler(this);
	}

	private ICallback<EatListEntityBack> mCallback = new RecycleCallback(new ICallback<EatListEntityBack>() {
		@Override
		public void onHasAnyException(VolleyError e) {

		}

		@Override
		public void callback(EatListEntityBack entity) {
			// Only responses with ok == 1 change any state; anything else leaves the list, cursor
			// and filter texts as they were.
			if (entity != null && entity.ok == 1) {
				if (mRefreshMode == RefreshMode.HEADER) {
					mContentItems.clear();
				}
				show_all = entity.show_all;
				show_near = entity.show_near;
				show_prov = entity.show_prov;
				for (EatListEntity info : entity.list) {
					// Position is the list size at insertion, so numbering continues across pages:
					// with 20 rows already present, the first new row gets 20.
					info.position = mContentItems.size();
					mContentItems.add(new EatListItem(info, entity.highlight_sincerity));
				}
				// Runs on footer pages too, so a page with no banners removes an existing banner
				// header.
				addOrUpdateHeaderItem(entity.banner_list);

				mAdapter.notifyDataSetChanged();
				
				// The arrow is shown only when the list is still empty after this response.
				mEatPubGoneArrow.setVisibility(mContentItems.size()==0?View.VISIBLE:View.GONE);
				lastId = entity.last_id;
				hasMore = entity.has_more;
				mFilterStr = entity.filter_str;
				mFilterDefault = entity.filter_button;
				mFilterHeadTxt.setText(mFilterStr);
				mFilterHeadTxtBtn.setText(mFilterDefault);

			}
		}
	});

	/**
	 * Keeps at most one banner header: an empty or null list removes it, the first non-empty list
	 * creates and registers it, and later lists only update its content.
	 */
	private void addOrUpdateHeaderItem(ArrayList<EatListBannerEntity> banner_list) {
		if (banner_list == null || banner_list.size() == 0) {
			if(mBannerHeaderItem != null){
				mAdapter.removeHeadViewItem(mBannerHeaderItem);
				mBannerHeaderItem = null;
			}
			return;
        }
        if (mBannerHeaderItem == null) {
        	mBannerHeaderItem = new EatBannerItem();
        	mAdapter.addHeadViewItem(mBannerHeaderItem);
        }
        
        mBannerHeaderItem.updateInfo(banner_list);
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// Label animations start when scrolling settles and are cancelled and hidden as soon as
		// the user drags.
		this.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				Log.d("scrollState", "2   " + newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					LinearLayoutManager mlinerLayoutManager = (LinearLayoutManager) mRecyclerView
							.getLayoutManager();
					int mcfirst = mlinerLayoutManager.findFirstVisibleItemPosition();
					int mclast = mlinerLayoutManager.findLastVisibleItemPosition();
					for (int i = mcfirst; i <= mclast; i++) {
						RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForPosition(i);
						// The instanceof check skips header items, which have no label views.
						if (vh instanceof EatListItem.EatItemViewHolder) {
							EatListItem.EatItemViewHolder mvh = (EatListItem.EatItemViewHolder) vh;
							// Each row holder carries two groups of three label views, and both
							// groups are animated.
							executeAima(mvh.mLabletab1, mvh.mLabletab2, mvh.mLable1tab3, getActivity());
							executeAima(mvh.mLabletab1_1, mvh.mLabletab2_1, mvh.mLable1tab3_1, getActivity());
						}
					}

				} else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					LinearLayoutManager mlinerLayoutManager = (LinearLayoutManager) mRecyclerView
							.getLayoutManager();
					int mcfirst = mlinerLayoutManager.findFirstVisibleItemPosition();
					int mclast = mlinerLayoutManager.findLastVisibleItemPosition();
					for (int i = mcfirst; i <= mclast; i++) {
						RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForPosition(i);
						if (vh instanceof EatListItem.EatItemViewHolder) {
							EatListItem.EatItemViewHolder mvh = (EatListItem.EatItemViewHolder) vh;
							// Clearing the animation first stops it from running on a view that is
							// hidden anyway.
							mvh.mLabletab1.clearAnimation();
							mvh.mLabletab2.clearAnimation();
							mvh.mLable1tab3.clearAnimation();
							mvh.mLabletab1.setVisibility(View.GONE);
							mvh.mLabletab2.setVisibility(View.GONE);
							mvh.mLable1tab3.setVisibility(View.GONE);
							mvh.mLabletab1_1.clearAnimation();
							mvh.mLabletab2_1.clearAnimation();
							mvh.mLable1tab3_1.clearAnimation();
							mvh.mLabletab1_1.setVisibility(View.GONE);
							mvh.mLabletab2_1.setVisibility(View.GONE);
							mvh.mLable1tab3_1.setVisibility(View.GONE);

						}
					}
				}
				super.onScrollStateChanged(recyclerView, newState);

			}
		});
		// Adds a spacer header 30dp tall, converted to pixels for the screen density; this needs
		// the adapter that super.onCreateView has just set up.
		mAdapter.addHeadViewItem(new DefaultNoneItem(PixelDpHelper.dip2px(getActivity(), 30.0f)));
		return rootView;
	}

	/**
	 * Loads two scale animations and plays one on each of the first two views. The second
	 * animation's listener shows all three views when it starts and hides them when it ends, so
	 * the third view is only toggled, never animated.
	 */
	private void executeAima(final View mLabletab1, final View mLabletab2, final View mLable1tab3, Context mcontext) {
		Animation animation1 = AnimationUtils.loadAnimation(mcontext, R.anim.litter_point_scale);
		Animation animation2 = AnimationUtils.loadAnimation(mcontext, R.anim.big_point_scale);
		animation2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mLabletab1.setVisibility(View.VISIBLE);
				mLabletab2.setVisibility(View.VISIBLE);
				mLable1tab3.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLabletab1.setVisibility(View.GONE);
				mLabletab2.setVisibility(View.GONE);
				mLable1tab3.setVisibility(View.GONE);

			}
		});

		mLabletab1.startAnimation(animation1);
		mLabletab2.startAnimation(animation2);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the text and icon shown while the list is empty.
		initEmptyData(R.string.defaultEatListStr, R.drawable.eat_ico_date_2x, true, null);
        Activity mAct = this.getActivity();
        // Registered through the host activity here and unregistered through it in onDestroy.
        if (mAct != null) mAct.registerReceiver(mRefreshReceiver, new IntentFilter("com.meiliyue.main.Home.EatRefresh"));
        
        // The arrow is found in the activity's layout, not in the fragment's own view.
        mEatPubGoneArrow = (ImageView) getActivity().findViewById(R.id.mEatPubGoneArrow);
	}

	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meiliyue.main.Home.EatRefresh".equals(action)) {
				doSomethingWhenRefresh(RefreshMode.HEADER);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Activity mAct = this.getActivity();
        if (mAct != null) mAct.unregisterReceiver(mRefreshReceiver);
	}

	@Override
	public void doSomethingWhenRefresh(final RefreshMode refreshMode) {
		mRefreshMode = refreshMode;
		if (refreshMode == RefreshMode.HEADER) {
			if (TextUtils.isEmpty(this.mProv) && TextUtils.isEmpty(this.mCity)) {
				LbsManager.getInstance().getLocation(this.getActivity(), new LbsListener() {

					@Override
					public void onComplete(LBSLocation locationInfo, LbsResult result) {
						LBSLocation.CityInfo cityInfo = locationInfo.getCity();
                        if(cityInfo != null){
                            // changeCity maps the returned city info before its fields are read.
                            cityInfo = LBSLocation.changeCity(cityInfo);
                        }
                        LBSLocation.Location mLoc = locationInfo.getLocation();
                        // A request is sent only when a city name is found; coordinates change
                        // only if a location came back as well. Otherwise the callback's error
                        // path runs.
                        if ((cityInfo != null) && (!TextUtils.isEmpty(cityInfo.city))) {
                        	mProv = cityInfo.prov;
                        	mCity = cityInfo.city;
                        	if(mLoc != null){
                        		lat = mLoc.latitude;
                        		lng = mLoc.longitude;
                        	}
                            sendRequest(RefreshMode.HEADER);
                        } else {
                            mCallback.onHasAnyException(null);
                        }
					}
					
					@Override
					 public Activity getActivity4Dialog(){
                       return  EatListFragment.this.getActivity();
                    }
				});
			} else {
				sendRequest(RefreshMode.HEADER);
			}
		} else {
			sendRequest(RefreshMode.FOOTER);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Expects an extra "json" holding an object with a postData string. Results without it are
		// ignored, and a parse failure is only logged, with no refresh.
		if (data == null || data.getStringExtra("json") == null) return;
		try {
			mPostData = new JSONObject(data.getStringExtra("json")).getString("postData");
			
			Trace.i(TAG, "mPostData: " + mPostData);
			doSomethingWhenRefresh(RefreshMode.HEADER);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendRequest(RefreshMode refreshMode) {
		GsonRequest<EatListEntityBack> request = new GsonRequest<EatListEntityBack>("http://mapi.example/eat/index");
		request.setCallback(mCallback);
		request.setClazz(EatListEntityBack.class);
		// A custom filter replaces the location fields entirely.
		if (!TextUtils.isEmpty(mPostData)) {
			request.addPostParam(mPostData);
		} else {
			if (!TextUtils.isEmpty(mProv)) request.addPostParam("loc_prov", mProv);
			if (!TextUtils.isEmpty(mCity)) request.addPostParam("loc_city", mCity);
		}
		if (!TextUtils.isEmpty(lastId) && refreshMode == RefreshMode.FOOTER) request.addPostParam("last_id",
				lastId);
		
		// Sent as "lng,lat" only when both are positive; for example lat 30.5 and lng 114.3 give
		// "114.3,30.5". Both start at 0, which means no location has been found yet.
		if(lat>0.0d && lng>0.0d) request.addPostParam("long_lat", lng+","+lat);
		request.setWatch(new AbstractWatch<EatListEntityBack>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			public void onPostExecuteError(VolleyError value) {
			}

		});
		request.setLogAble(true);
		request.execute(getActivity());
	}

	@Override
	public boolean hasMorePage() {
		return hasMore == 1;
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {

	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
		// Casts to RelativeLayout.LayoutParams, so the pinned view's parent must be a
		// RelativeLayout; the top margin follows the current pull offset.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPindView.getLayoutParams();
		params.topMargin = ptrIndicator.getCurrentPosY();
		mPindView.setLayoutParams(params);
		mPindView.postInvalidate();
	}

	@Override
	protected void doSomethingWhenScrollEnd() {
		super.doSomethingWhenScrollEnd();
		// The end-of-list toast shows only when MIUIUtils.isMIUI() returns 0.
		if (MIUIUtils.isMIUI() == 0) Trace.showShortToast(R.string.scroll_end);
	}
	
	/**
	 * Replaces the filter with "prov=X&city=Y"; with an empty province the result starts with
	 * "&city=", and with both empty the filter becomes empty and location fields are used.
	 */
	public void refreshByCity(String prov,String city) {
	    mPostData = "";
		StringBuilder b = new StringBuilder(mPostData);
		if (!TextUtils.isEmpty(prov)) {
			b.append("prov=");
			b.append(prov);
		}
		if (!TextUtils.isEmpty(city)) {
			b.append("&city=");
			b.append(city);
		}
		mPostData = b.toString();
		refreshUi();
	}

}
