/*
 * Shows the participants who have joined one meal event and, when there are none, an empty-state
 * footer whose button opens the event editor. onCreate reads event_id and eventInfo from the
 * launching intent, builds that footer, starts an asynchronous city lookup for the event's shop,
 * and registers a receiver that closes the screen. The base class calls sendRequest, which here
 * only answers which == 0 by posting page 1 with the event id. The response refills mNewItems,
 * which was handed to the adapter in setContentAdapter, and showNoneImage then shows or hides the
 * empty footer. cityInfo stays null until the lookup succeeds, so an early tap on the button
 * passes null to EatFragment.checkIfCan.
 */
package com.caltatec.eat.series;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.conts.StringPools;
import com.entity.BaseEntity;
import com.entity.EatDetailUserEntity;
import com.entity.EatDetailUserManagerListBack;
import com.entity.EatEventEntity;
import com.entity.EatStatusEntityBack;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.EatFragment;
import com.caltatec.eat.adapter.EatDetailUserManagerListAdapter;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.RequestCallback;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;

import java.util.ArrayList;

/**
 * 约吃-详情-参与者
 * 
 */
public class EatDetailUserManagerList extends UserListActivity implements
		View.OnClickListener {
	public static final String TAG = "EatDetailUserManagerList";
	private EatDetailUserManagerListAdapter mAdapter;
	// ActionBar
	private TextView mTitle;
	private Button mBackBtn;
	// Section top
	private TextView mManagerListDes;
	private TextView mManagerListDes1;
	// Section bottom
	private RelativeLayout addSincereView;
	private Button addSincereViewBtn;
	private View mPubAgainBtn;

	private TextView addSincereViewDes;
	private TextView addSincereViewDes1;
	// Data
	private String event_id;
	/**
	 * Starts as an empty entity, but onCreate replaces it with the serialized "eventInfo" extra.
	 */
	public EatEventEntity event_info = new EatEventEntity();
	// 参加者名单
	private ArrayList<EatDetailUserEntity> mNewItems = new ArrayList<EatDetailUserEntity>();
	/**
	 * Only ever set to 1, so each request fetches the first page.
	 */
	private int mPage = 1;
	/**
	 * Becomes true once any loaded participant has is_agree == 1, and nothing in this class sets
	 * it back to false.
	 */
	private boolean showViewFlag;
	LBSLocation.CityInfo cityInfo;
	String mLocCity;
	String mLocProv;
	/**
	 * Holds the which of the latest request, so the response callbacks can report the same value
	 * to onRefreshComplete.
	 */
	private int mWhich;
	
	/**
	 * When the sincere-value refresh broadcast arrives, this screen finishes instead of reloading.
	 * It is registered at the end of onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (StringPools.SincereValueRefreshAction.equals(action)) {
				EatDetailUserManagerList.this.finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
	}

	@Override
	protected int getLayout() {
		return R.layout.eat_detail_user_manager_list;
	}

	@Override
	public void findView() {
		// ActionBar
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mEatDetailManagerListTitleStr);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.event_id = getIntent().getStringExtra("event_id");
		event_info = (EatEventEntity) getIntent().getSerializableExtra(
				"eventInfo");
		// The footer is inflated with no parent and starts hidden and not clickable. showNoneImage
		// attaches it to the list only when the list is empty.
		emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.empty_foot_managerlist, null);

		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mManagerListDes = (TextView) emptyView.findViewById(R.id.mManagerListDes);
		mManagerListDes.setText(R.string.no_people_sign_up);
		mManagerListDes1 = (TextView) emptyView.findViewById(R.id.mManagerListDes1);
		mManagerListDes1.setText(R.string.no_people_sign_up_des);
		
		// The shop's latitude and longitude strings go through Double.valueOf, which throws
		// NumberFormatException if either is not numeric. Without shop info, no lookup runs and
		// cityInfo stays null.
		if (event_info.shop_info != null) {
			LbsManager.getInstance().getAddrMode(this,
					Double.valueOf(event_info.shop_info.latitude),
					Double.valueOf(event_info.shop_info.longitude),
					new LbsListener() {

						@Override
						public void onComplete(LBSLocation locationInfo,
								LbsListener.LbsResult result) {
							// On any result other than Success, cityInfo keeps its previous value.
							if (result == LbsListener.LbsResult.Success) {
								cityInfo = LBSLocation.changeCity(locationInfo
										.getCity());
							}
						}

						@Override
						public LBSLocation getLocation() {
							return LBSLocation.getNewInstance();
						}
					}, LbsManager.LbsType.CITY);
		}
		mPubAgainBtn = emptyView.findViewById(R.id.mPubAgainBtn);
		mPubAgainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 判断是否活动已经过期
				if (event_info.is_overdue == 1) {
					Trace.showShortToast("活动已过期");
				}
				// 判断是否已约满
				else if (event_info.is_finish == 1) {
					Trace.showShortToast("活动已达成");
				} else {//只有未过期或为参加时才允许编辑
					EatFragment.checkIfCan(EatDetailUserManagerList.this,
							cityInfo, new RequestCallback() {
								@Override
								public void requestCompleted(int mType,
										BaseEntity mBack) {
									// Only callback type 1 opens the editor. mBack is then cast to
									// EatStatusEntityBack and passed as an extra.
									if (mType == 1) {
										// 发布状态
										Intent it = new Intent(
												EatDetailUserManagerList.this,
												EatDetailEdit.class);
										it.putExtra("eventInfo",
												EatDetailUserManagerList.this.event_info);
										it.putExtra("eventStatusBack",
												(EatStatusEntityBack) mBack);
										// Forwards the caller's "index" extra, defaulting to 0
										// when it is absent.
										it.putExtra("index", getIntent().getIntExtra("index", 0));
										startActivityForResult(it, 100);
									}
								}
							}, false);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(StringPools.SincereValueRefreshAction);
		registerReceiver(mRefreshReceiver, filter);
	}

	/**
	 * Posts page and event_id to the join-list endpoint and parses the reply into
	 * EatDetailUserManagerListBack. The callback either replaces the participant list or clears
	 * it.
	 */
	private void getEatDetailUserManagerList() {
		String url = "http://api.example/eat/join_list";
		BaseRequest<EatDetailUserManagerListBack> request = new GsonRequest<EatDetailUserManagerListBack>(
				url) {
			@Override
			public void callback(EatDetailUserManagerListBack mBack) {
				if (mBack != null) {
					Trace.i("BaseRequest", "mBack.join_count: "
							+ mBack.join_count);
					Trace.i("BaseRequest", "mBack.is_completed: "
							+ mBack.is_completed);

					// Both a non-empty list and a nonzero join_count are required. For example, a
					// list of 3 with join_count 0 takes the else branch and clears the screen.
					if (mBack.list != null && mBack.list.size() != 0
							&& mBack.join_count != 0) {
						// With ok other than 1, the list and the footer are left exactly as they
						// were.
						if (mBack.list != null && mBack.ok == 1) {
							mNewItems.clear();
							mNewItems.addAll(mBack.list);
							if (mNewItems.size() > 0) {
								// Stops at the first participant with is_agree == 1, since one is
								// enough to switch the adapter's view status on.
								for (int i = 0; i < mNewItems.size(); i++) {
									if (mNewItems.get(i).is_agree == 1) {
										showViewFlag = true;
										mAdapter.initShowViewStatus(showViewFlag);
										break;
									}
								}
							}
							mAdapter.notifyDataSetChanged();
							showNoneImage(emptyView, isEmpty(), "", 0);
						}
					} else {
						// 无参与者
						mNewItems.clear();
						mAdapter.notifyDataSetChanged();
						showNoneImage(emptyView, isEmpty(), "", 0);
					}
				}
				// Also runs for a null response, so the refresh indicator always stops.
				mListView.onRefreshComplete(mWhich);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}

		}.setClazz(EatDetailUserManagerListBack.class);
		request.addPostParam("page", mPage);
		request.addPostParam("event_id", event_id);
		request.setLogAble(true);
		request.execute(this);
	}

	protected void showNoneImage(View subView, boolean isShow, String mDes,
			int mHeadH) {
		if (isShow) {
			// The visibility checks make repeated calls harmless: the footer is added once while
			// hidden and removed once while visible.
			if (subView.getVisibility() == View.GONE) {
				subView.setVisibility(View.VISIBLE);
				Trace.i("", "mListView.getHeight(): " + mListView.getHeight());

				// Clears any current list footer first, so that the empty view is the only footer.
				// It is added as not selectable.
				mListView.removeFooterView();
				mListView.addFooterView(subView, null, false);
				mListView.setBackgroundColor(getResources().getColor(
						android.R.color.white));
			}
		} else {
			if (subView.getVisibility() == View.VISIBLE) {
				mListView.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				subView.setVisibility(View.GONE);
				mListView.removeFooterView(subView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void headRefresh() {

	}

	@Override
	public void setContentAdapter() {
		mAdapter = new EatDetailUserManagerListAdapter(this, mNewItems);
		mAdapter.initShowViewStatus(showViewFlag);
		mListView.setAdapter(mAdapter);
		// A transparent selector stops rows from being highlighted when pressed.
		mListView.setSelector(new ColorDrawable(0));
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		// Any which other than 0 sends no request.
		switch (mWhich) {
		case 0:
			mPage = 1;
			getEatDetailUserManagerList();
			break;

		default:
			break;
		}
	}

	@Override
	protected boolean isEmpty() {
		return mNewItems.size() == 0;
	}

}
