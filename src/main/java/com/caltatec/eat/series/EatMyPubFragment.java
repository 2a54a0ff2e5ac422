/*
 * Lists the meals the current user has published, page by page, with an underlined empty-state
 * footer that starts a new publish. onStart triggers the first refresh a single time. sendRequest
 * adjusts curPage (0 resets it, 1 moves to the next page), and getMyEatPubs posts that page. The
 * callback replaces or appends mList depending on mWhich, and it adds a load-more footer only when
 * the server reports has_more == 1. A broadcast receiver reloads page 1 on the eat refresh action,
 * and tapping a row opens EatDetail for that event.
 */
package com.caltatec.eat.series;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.EatMyPubEntity;
import com.entity.EatMyPubEntityBack;
import com.caltatec.R;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.eat.EatFragment;
import com.caltatec.eat.adapter.EatMyPubAdapter;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.ClickHelper;
import com.util.TextViewLinkUtil;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

public class EatMyPubFragment extends BasicListFragment implements
		View.OnClickListener {

	public static final String TAG = "EventMy";
	private Button mBackBtn;

	private ArrayList<EatMyPubEntity> mList = new ArrayList<EatMyPubEntity>();
	private EatMyPubEntityBack myPubEntityBack;

	private int curPage = 1;

	/**
	 * -1 means no load has happened yet. onStart sets it to 0 so that startRefresh runs only once
	 * per fragment instance.
	 */
	private int isNew = -1;

	private EatMyPubAdapter mAdapter;
	private View footerView;
	protected TextView mEmptyTxt;
	LBSLocation.CityInfo cityInfo;
	
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meiliyue.main.Home.EatRefresh".equals(action)) {
				sendRequest(0);
			}
		}
	};

	@Override
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.eat_my_pub_list,
				null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The empty-state footer is hidden and not clickable at first. Only its text link responds
		// to taps, and showNoneImage adds it to the list.
		emptyView = inflater.inflate(R.layout.empty_foot_link, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mEmptyTxt = (TextView) emptyView.findViewById(R.id.text_content);
		String str = "您没有发布约吃饭，点我快捷发布";
		SpannableString sstr = new SpannableString(str);
		TextViewLinkUtil.getUnderlineSpan(sstr, 0, str.length());
		mEmptyTxt.setText(sstr);

		// cityInfo stays null until this location callback has arrived, and it is passed as-is to
		// checkIfCan.
		LbsManager.getInstance().getLocation(getActivity(), new LbsListener() {

			@Override
			public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
				cityInfo = LBSLocation.changeCity(locationInfo.getCity());
			}
		});
		
		mEmptyTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores taps that follow too quickly, so one intent to publish does not fire
				// twice.
				if (!ClickHelper.isFastDoubleClick()) {
					// 不重复点击			
					EatFragment.checkIfCan(getActivity(), cityInfo,
							null, true);
				}
			}
		});
			
		footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.eat_list_bottom_blank, null);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.meiliyue.main.Home.EatRefresh");
		getActivity().registerReceiver(mRefreshReceiver, filter);
		return view;
	}

	@Override
	public void onStart() {
		if (isNew == -1) {
			isNew = 0;
			startRefresh();
		}
		super.onStart();
	}

	@Override
	public void setContentAdapter() {
		// The cast requires this fragment to be hosted by EatMyPubList; any other host throws
		// ClassCastException.
		mAdapter = new EatMyPubAdapter((EatMyPubList) getActivity(), mList);
		mListView.setSelector(new ColorDrawable(0));
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows shift the positions. For example, with one header, position 1 maps
				// to mList index 0, and a tap on the header gives -1, which the check below
				// ignores.
				final int mPos = position - mListView.getHeaderViewsCount();// 页头下
				Activity mAct = getActivity();
				if (mAct != null && mPos >= 0) {
					Intent i = new Intent();
					i.setClass(mAct, EatDetail.class);
					i.putExtra("is_add_visit", 1);
					i.putExtra("publish_uid", mList.get(mPos).publish_uid);
					i.putExtra("event_id", mList.get(mPos).event_id);
					mAct.startActivity(i);
				}
			}
		});
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Reaching the last visible row asks the list view to load the next page.
						mListView.getLastPageData();
					}
				});
	}

	@Override
	public void sendRequest(int which) {
		mWhich = which;
		switch (mWhich) {
		case 0:
			curPage = 1;
			break;
		case 1:
			curPage++;
			break;
		}
		getMyEatPubs();
	}

	public void getMyEatPubs() {
		String url = "http://api.example/eat/my_publish";
		BaseRequest<EatMyPubEntityBack> request = new GsonRequest<EatMyPubEntityBack>(
				url) {

			@Override
			public void callback(EatMyPubEntityBack mJson) {
				// Only ok values 1 and 2 are accepted. Any other response leaves the list
				// untouched.
				if ((mJson != null && mJson.ok == 1)
						|| (mJson != null && mJson.ok == 2)) {
					myPubEntityBack = mJson;
					// A refresh (0) replaces the list. Any other which appends the new page to
					// what is already loaded.
					switch (mWhich) {
					case 0:
						mList.clear();
						break;
					default:
						break;
					}
					if (mJson.list != null)
						mList.addAll(mJson.list);
					// Removes the load-more footer on every accepted response and adds it back
					// only while more pages remain.
					mListView.removeFooterView();
					if (mJson.has_more == 1) {
						mListView.addFooterView();
					}
					mAdapter.notifyDataSetChanged();
				}
				// Runs even for rejected responses, so the indicator stops and the empty state
				// reflects the current mList.
				mListView.onRefreshComplete(mWhich);
				showNoneImage(isEmpty(), R.string.mEventMsgEmpty, 0);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				e.printStackTrace();
				// Undoes the page step of a failed load-more. For example, 2 went to 3, the
				// request failed, and curPage returns to 2, so the next attempt asks for page 3
				// again.
				if (mWhich == 1 && curPage > 1) {
					curPage--;
				}
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(EatMyPubEntityBack.class);
		request.addPostParam("page", curPage);
		request.setLogAble(true);
		request.execute(getActivity());
	}

	@Override
	protected void showNoneImage(boolean isShow, int mDes, int mHeadH) {
		if (isShow) {
			// Passing mDes == -1 stops the empty footer from being shown.
			if (emptyView.getVisibility() == View.GONE && mDes != -1) {
				emptyView.setVisibility(View.VISIBLE);
				Trace.i(TAG, "mListView.getHeight(): " + mListView.getHeight());

				mListView.removeFooterView();
				mListView.addFooterView(emptyView, null, false);
				// getResources throws on a fragment that is not attached, so the background is
				// changed only while the fragment is added.
				if (this.isAdded())
					mListView.setBackgroundColor(getResources().getColor(
							android.R.color.white));
			}
		} else {
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
				mListView.removeFooterView(emptyView);
				if (this.isAdded())
					mListView.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
			}
		}
	}

	@Override
	protected boolean isEmpty() {
		return mList.size() == 0;
	}

	@Override
	public void findView() {
		final TextView mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
		mTitle.setText("我发布的");
		mTitle.setVisibility(View.VISIBLE);
		mBackBtn = (Button) mRootView.findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			final Activity mAct = getActivity();
			if (mAct != null) {
				mAct.finish();
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreateView registered on the same activity.
		getActivity().unregisterReceiver(mRefreshReceiver);
	}
}
