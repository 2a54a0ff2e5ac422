/*
 * Shows a paged, filterable list of restaurants and hands the one the user picks back to the
 * caller. init reads the starting filters from the launching intent. findView builds the search
 * box and three filter panes (area or distance, category, sort order). A pick in any pane goes
 * through onRefresh into filterGo, which rebuilds mParams and starts a list refresh. The list's
 * refresh callback reaches sendRequest, which either gets the location first or goes straight to
 * getShopList; the response fills mNewItems and advances mPage, and any filter lists it carries
 * are loaded into the panes by FilterLoader.
 */
package com.caltatec.eat.series;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.HotShopOrderEntity;
import com.entity.HotShopsEntityBack;
import com.entity.ShopAreaEntity;
import com.entity.ShopDetailEntity;
import com.entity.Sign;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.ShopListAdapter;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.dalvelix.OnSelectListener;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.AbstractWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.ActPools;
import com.obrora.filter.ExpandTabView;
import com.obrora.filter.ViewC;
import com.obrora.filter.ViewL;
import com.obrora.filter.ViewR;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopList extends UserListActivity implements View.OnClickListener {

	private static final String TAG="ShopList";
	private ExpandTabView sTabView;
	private ViewC mViewC;
	private ViewL mViewL;
	private ViewR mViewR;
	public View mSerachView;
	private EditText search_edit;
	public InputMethodManager imm;
	private TextView search_cancel;
	/**
	 * Filter state held as the titles the panes show; only filterGo turns them into request
	 * parameters.
	 */
	private String mAreaOrDis, mCaiXi, mOrder, mKeyWord, mCity, mProv;
	private Button mBackBtn, mNextBtn;
	private TextView mTitle;
	/**
	 * Launch mode from the intent: init starts a refresh through the area pane for 1, 2 or 4,
	 * through the category pane for 3, and does nothing for any other value.
	 */
	public int whichOne;

	private ShopListAdapter mAdapter;
	private int eHeight;
	/**
	 * Stay 0 until a location callback sets them; filterGo sends them only when both are positive.
	 */
	private double lat, lng;
	/**
	 * Set to 1 when a keyword is present (passed in, or typed at filterGo time) and 0 otherwise;
	 * this class only writes it.
	 */
	public int btnShowFlag;
	BaseRequest<HotShopsEntityBack> request;
	/**
	 * Refresh kind reported by the list: 0 reloads from the first page and 1 loads the next page.
	 * The response callback and the request watcher read it to decide whether to clear items and
	 * reset mPage.
	 */
	private int mWhich;
	/**
	 * Option lists from the latest response that carried district_list; FilterLoader and filterGo
	 * read them.
	 */
	ArrayList<ShopAreaEntity> district_list;
	ArrayList<String> categories_list;
	ArrayList<HotShopOrderEntity> sort_list;
	/**
	 * Backing list shared with ShopListAdapter; it is changed in place so that
	 * notifyDataSetChanged shows the change.
	 */
	private ArrayList<ShopDetailEntity> mNewItems = new ArrayList<ShopDetailEntity>();
	public boolean isComputed = false;
	/**
	 * Next page to request: reset to 1 by filterGo and on reloads, and raised by one after each
	 * response that has a poi_list.
	 */
	private int mPage = 1;
	
	/**
	 * Fills the three panes off the main thread. onPostExecute then picks each pane's current tag
	 * on the main thread and stores it on toggle buttons 0 to 2, in the same order as viewArray.
	 */
	class FilterLoader extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			mViewL.buildList(district_list);
			Trace.i(TAG, "mArea: "+mAreaOrDis);
			mViewL.initIndex(mAreaOrDis);
			mViewC.buildList(categories_list);
			mViewC.initIndex(mCaiXi);
			mViewR.buildList(sort_list);
			mViewR.initIndex(mOrder);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// With no area given, the first district name becomes the selection; when the list is
			// null or empty, the tab keeps the sign that buildSign set in findView.
			if (TextUtils.isEmpty(mAreaOrDis)) {
				if(district_list!=null && district_list.size()>0){
					mViewL.saveTag(district_list.get(0).district_name);
					sTabView.mToggleBtn.get(0).setTag(mViewL.getSign());
					sTabView.setTitle(mViewL.getSign(), 0);
				}
			} else {
				mViewL.saveTag(mAreaOrDis);
				sTabView.mToggleBtn.get(0).setTag(mViewL.getSign());
				sTabView.setTitle(mViewL.getSign(), 0);
			}

			if (TextUtils.isEmpty(mCaiXi)) {
				if(categories_list !=null && categories_list.size()>0){
					mViewC.saveTag(categories_list.get(0));
					sTabView.mToggleBtn.get(1).setTag(mViewC.getSign());
					sTabView.setTitle(mViewC.getSign(), 1);
				}
				
			} else {
				mViewC.saveTag(mCaiXi);
				sTabView.mToggleBtn.get(1).setTag(mViewC.getSign());
				sTabView.setTitle(mViewC.getSign(), 1);
			}

			if (TextUtils.isEmpty(mOrder)) {
				if(sort_list !=null && sort_list.size()>0){
					mViewR.saveTag(sort_list.get(0).sort_value);
					sTabView.mToggleBtn.get(2).setTag(mViewR.getSign());
					sTabView.setTitle(mViewR.getSign(), 2);
				}
				
			} else {
				mViewR.saveTag(mOrder);
				sTabView.mToggleBtn.get(2).setTag(mViewR.getSign());
				sTabView.setTitle(mViewR.getSign(), 2);
			}

			Trace.i(TAG, "mViewS.getSign().mParentIndex: "+mViewL.getSign().mParentIndex);
			// Only the area and sort panes are shown with their sign here.
			mViewL.show(mViewL.getSign());
			mViewR.show(mViewR.getSign());
		}
	
	}

	/**
	 * Hides the soft keyboard when the "mHideSoftWin" broadcast arrives; init registers it and
	 * onDestroy unregisters it.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals("mHideSoftWin", intent.getAction())) {
				imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRefreshReceiver != null) {
			this.unregisterReceiver(mRefreshReceiver);
		}
	}

	@Override
	public void init() {
		
		ActPools.setActiveContext(toString(), this);
		mAreaOrDis = getIntent().getStringExtra("mArea");
		mCaiXi = getIntent().getStringExtra("mCategory");
		mOrder = getIntent().getStringExtra("mOrder");
		mCity = getIntent().getStringExtra("mCity");
		whichOne = getIntent().getIntExtra("whichOne", 0);
		mKeyWord = getIntent().getStringExtra("keyword");
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("mHideSoftWin");
		registerReceiver(mRefreshReceiver, filter);
		// findView must run before the switch below, because onRefresh uses sTabView and the panes
		// that findView creates.
		setContentView(getLayout());
		findView();
		emptyView = LayoutInflater.from(ShopList.this).inflate(R.layout.empty_foot_shoplist, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mEmptyTxt = (TextView) emptyView.findViewById(R.id.mEmptyTxt);
		eHeight = 250;
		// Keeps the empty message hidden until the first response decides whether any shops
		// matched.
		showNoneImage(false, "", eHeight);
		// The list must be found before setContentAdapter, which attaches the adapter to it.
		mListView = (PullToRefreshView) findViewById(R.id.mList);
		setContentAdapter();
		
		// Pull-down and load-more both arrive here with which set to 0 or 1, and go on to
		// sendRequest.
		mListView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			
			@Override
			public void onRefresh(int which) {
				sendRequest(which);
			}
		});
		
		// getSign returns the sign that buildSign seeded from the intent, so onRefresh reapplies
		// that title and starts the first load through filterGo.
		switch (whichOne) {
		case 1:
		case 2:
		case 4:
			onRefresh(mViewL, mViewL.getSign());
			break;
		case 3:
			onRefresh(mViewC, mViewC.getSign());
			break;
		default:
			break;
		}
		
	}

	@Override
	protected int getLayout() {
		return R.layout.shop_list;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void findView() {
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mShopListTitleStr);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setOnClickListener(this);
		mNextBtn.setVisibility(View.VISIBLE);
		mSerachView = findViewById(R.id.mSerachView);
		mSerachView.setVisibility(View.GONE);
		search_edit = (EditText) mSerachView.findViewById(R.id.search_edit);
		search_cancel = (TextView) mSerachView.findViewById(R.id.search_cancel);

		// The clear button is shown only while the trimmed text is non-empty, and each change
		// attaches a new clear listener.
		search_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!search_edit.getText().toString().trim().equals("")) {
					search_cancel.setVisibility(View.VISIBLE);
					search_cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							search_edit.setText("");
						}
					});
				} else {
					search_cancel.setVisibility(View.INVISIBLE);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The same visibility rule, applied once to the text present now. This clear listener also
		// resets btnShowFlag, but only until the watcher's first change replaces it.
		if (!search_edit.getText().toString().trim().equals("")) {
			search_cancel.setVisibility(View.VISIBLE);
			search_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					search_edit.setText("");
					btnShowFlag = 0;
				}
			});
		} else {
			btnShowFlag = 1;
			search_cancel.setVisibility(View.INVISIBLE);

		}
		sTabView = (ExpandTabView) findViewById(R.id.shopListTabView);

		mViewL = new ViewL(this);
		mViewL.setOnSelectListener(new OnSelectListener() {
			@Override
			public void getValue(Sign s) {
				onRefresh(mViewL, s);
			}
		});

		mViewC = new ViewC(this);
		mViewC.setOnSelectListener(new OnSelectListener() {
			@Override
			public void getValue(Sign s) {
				onRefresh(mViewC, s);
			}
		});

		mViewR = new ViewR(this);
		mViewR.setOnSelectListener(new OnSelectListener() {
			@Override
			public void getValue(Sign s) {
				onRefresh(mViewR, s);
			}
		});
		// The order here fixes pane positions 0, 1 and 2, which getPositon and onRefresh use; it
		// must match textArray and the toggle-button indices used in FilterLoader.
		viewArray.add(mViewL);
		viewArray.add(mViewC);
		viewArray.add(mViewR);
		// Seeds each pane from the intent values before its title is read below.
		mViewL.buildSign(mAreaOrDis);
		mViewC.buildSign(mCaiXi);
		mViewR.buildSign(mOrder);

		textArray.add(mViewL.getTitle());
		textArray.add(mViewC.getTitle());
		textArray.add(mViewR.getTitle());
		sTabView.setValue(textArray, viewArray);
		/**
		 * 如果传过来了keyword，就显示搜索框并填入这个keyword
		 */
		if (!TextUtils.isEmpty(mKeyWord)) {
			if(!mSerachView.isShown()){
				mSerachView.setVisibility(View.VISIBLE);
			}
			search_edit.setText(mKeyWord);
			search_edit.setSelection(mKeyWord.length());
			search_cancel.setVisibility(View.VISIBLE);
			btnShowFlag = 1;
		}

		// The search key or IME_NULL (a hardware Enter) hides the keyboard and reapplies every
		// filter with the typed keyword; returning true consumes the event.
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					filterGo();
					flag = true;
				}
				return flag;
			}
		});
	}

	private ArrayList<View> viewArray = new ArrayList<View>();
	private ArrayList<String> textArray = new ArrayList<String>();

	/**
	 * Matches by identity and returns -1 for a view that is not registered, which the switch in
	 * onRefresh ignores.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < viewArray.size(); i++) {
			if (viewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Closes the open pane, stores the chosen title in the matching filter field, then refilters.
	 */
	private void onRefresh(View view, Sign s) {
		sTabView.onPressBack();
		switch (getPositon(view)) {
		case 0:
			sTabView.setTitle(s, 0);
			mAreaOrDis = s.mTitle;
			filterGo();
			break;
		case 1:
			sTabView.setTitle(s, 1);
			mCaiXi = s.mTitle;
			filterGo();
			break;
		case 2:
			sTabView.setTitle(s, 2);
			mOrder = s.mTitle;
			// Picking the "离我最近" sort forces the area to "5km", so filterGo sends a 5000 radius
			// instead of a region.
			if(TextUtils.equals("离我最近", mOrder)){
				mAreaOrDis = "5km";
			}
			filterGo();
		default:
			break;
		}
	}

	public HashMap<String, Object> mParams = new HashMap<String, Object>();

	/**
	 * Rebuilds mParams from scratch, so a filter cleared to empty drops its parameter. For
	 * example, area "1km", category "X" and an empty trimmed keyword give radius 1000 and category
	 * X, with no keyword.
	 */
	private void filterGo() {
		mParams.clear();
		mPage = 1;
		btnShowFlag = 0;
		if (!TextUtils.isEmpty(search_edit.getText().toString().trim())) {
			btnShowFlag = 1;
			mParams.put("keyword", search_edit.getText().toString().trim());
		}

		if (!TextUtils.isEmpty(mAreaOrDis)) {
			if (mAreaOrDis.equals("0.5km")) {
				mParams.put("radius", "500");
			} else if (mAreaOrDis.equals("1km")) {
				mParams.put("radius", "1000");
			} else if (mAreaOrDis.equals("2km")) {
				mParams.put("radius", "2000");
			} else if (mAreaOrDis.equals("5km")) {
				mParams.put("radius", "5000");
			} else {
				mParams.put("region", mAreaOrDis);
			}
			// A named region swaps the nearest-first sort label for the default label, so the sort
			// lookup below uses the default entry.
			if(!(mAreaOrDis.equals("0.5km") || mAreaOrDis.equals("1km") || mAreaOrDis.equals("2km") || mAreaOrDis.equals("5km"))){
				if(TextUtils.equals("离我最近", mOrder)){
					mOrder = "默认排序";
				}
			}
		}
		if (!TextUtils.isEmpty(mCaiXi)) {
			mParams.put("category", mCaiXi);
		}
		if (lat > 0 && lng > 0) {
			mParams.put("latitude", lat);
			mParams.put("longitude", lng);
		}
		// The sort label becomes sort_key through its index in the sort pane. It is skipped when
		// the index is -1 or sort_list is null or too short, as with index 3 on a three-entry
		// list.
		if (!TextUtils.isEmpty(mOrder)) {
			int order = mViewR.getIndex(mOrder);
			if(order!=-1 && sort_list!=null && sort_list.size()>order){
				HotShopOrderEntity hoe = sort_list.get(order);
				mParams.put("sort", hoe.sort_key);
			}
		}
		// After 100 ms the list scrolls to the top and starts refresh 0, which comes back into
		// sendRequest(0).
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(0);
				mListView.initRefresh(0);
			}
		}, 100);
	}

	private void getShopList() {
		// Builds a new request on each call, posting page, city and the current mParams.
		request = new GsonRequest<HotShopsEntityBack>("http://api.example/eat/search") {

			@Override
			public void callback(HotShopsEntityBack mEntity) {
				
				if(mEntity!=null){
					if (mEntity.poi_list != null) {
						Trace.i("BaseRequest", "mEntity.poi_list.size(): "+mEntity.poi_list.size());
						// A reload clears the old items before appending; a load-more only
						// appends.
						switch (mWhich) {
						case 0:
							mNewItems.clear();
							break;
						default:
							break;
						}
						// mPage advances only when the response has a poi_list.
						mPage++;
						mNewItems.addAll(mEntity.poi_list);
						mAdapter.notifyDataSetChanged();
					}
					
					if(mEntity.district_list!=null){
						handleFilter(mEntity);
					}
					
					Trace.i("BaseRequest", "mEntity.has_more "+mEntity.has_more);
					// A has_more of 1 adds the footer that load-more depends on; any other value
					// removes it.
					if(mEntity.has_more==1){
						mListView.addFooterView();
					} else {
						mListView.removeFooterView();
					}
				} else {
					mListView.removeFooterView();
				}
				mListView.onRefreshComplete(mWhich);
				Trace.i("BaseRequest", "eHeight: "+eHeight);
				// The empty message shows only when no items have been collected at all.
				showNoneImage(mNewItems.size() != 0 ? false : true, "没有符合条件的餐厅", eHeight);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}

		}.setClazz(HotShopsEntityBack.class);

		// Just before sending a reload, the watcher forces page 1 whatever mPage holds.
		request.setWatch(new AbstractWatch<HotShopsEntityBack>() {

			@Override
			public void onPreExecute() {
				super.onPreExecute();

				switch (mWhich) {
				case 0:
					mPage = 1;
					request.addPostParam("page", mPage);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPostExecuteError(VolleyError value) {
			}
		});
		request.addPostParam("page", mPage);
		request.addPostParam("city", mCity);
		request.addPostParam(mParams);
		request.setLogAble(true);
		request.execute(this);
	}

	protected void handleFilter(HotShopsEntityBack mBack) {
		// Replaces all three option lists before FilterLoader reads them.
		district_list = mBack.district_list;
		categories_list = mBack.categories_list;
		sort_list = mBack.sort_list;
		new FilterLoader().execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		// Back finishes the screen; the next button toggles the search box.
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			if(mSerachView.isShown()){
				mSerachView.setVisibility(View.GONE);
			} else {
				mSerachView.setVisibility(View.VISIBLE);
			}
		default:
			break;
		}
	}

	@Override
	public void headRefresh() {

	}

	@Override
	public void setContentAdapter() {
		mAdapter = new ShopListAdapter(this, mNewItems);
		mListView.setAdapter(mAdapter);
		// A transparent selector removes the row press highlight.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Loads the next page only while the list holds a temporary footer view.
				if (mListView.mTempFootView != null) {
					mListView.getLastPageData();
				}
			}
		});
	}

	@Override
	protected void sendRequest(int which) {
		// Saved so that the response callbacks and the watcher know whether this is a reload or a
		// next page.
		mWhich = which;
		search_edit.setFocusable(true);
		switch (which) {
		case 0:
			Trace.i(TAG, "mParams: "+mParams);
			// sorting by distance or filtering by radius needs the current location first
			if(mParams.containsKey("sort") && TextUtils.equals(mParams.get("sort").toString(), "7")||mParams.containsKey("radius")){
				LbsManager lbsManager = LbsManager.getInstance();

				lbsManager.getLocation(this, new LbsListener() {

					@Override
					public void onComplete(LBSLocation locationInfo, LbsListener.LbsResult result) {
						// If a city resolves, the province, the city and any coordinates are
						// stored before the request. If it does not, the request still goes out
						// with the previous coordinates and city.
						LBSLocation.CityInfo cityInfo = locationInfo.getCity();
						if (cityInfo != null) {
							cityInfo = LBSLocation.changeCity(cityInfo);
						}
						LBSLocation.Location mLoc = locationInfo.getLocation();

						if (cityInfo != null && !TextUtils.isEmpty(cityInfo.city)) {
							mProv = cityInfo.prov;
							mCity = cityInfo.city;
							if (mLoc == null) {
								Trace.showShortToast("没有获取到定位，请开启定位功能。");
							} else {
								lat = mLoc.latitude;
								lng = mLoc.longitude;
							}
							handleRequest();
						} else {
							Trace.showShortToast("定位失败.");
							mListView.onRefreshComplete(mWhich);
							handleRequest();
						}
					}
				});
			} else {
				getShopList();
			}
			break;
		case 1:
			getShopList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Puts the coordinates in unconditionally, 0 included when no fix was ever obtained, unlike
	 * filterGo, which needs both to be positive.
	 */
	public void handleRequest(){
		mParams.put("latitude", lat);
		mParams.put("longitude", lng);
		getShopList();
	}

	@Override
	protected boolean isEmpty() {
		return false;
	}

	/**
	 * Returns the picked shop to the caller as "shop" inside a bundle stored under extra "s" of
	 * the launching intent, with RESULT_OK; a null shop is ignored and the screen stays open.
	 */
	public void chooseThisShop(ShopDetailEntity hotShopEntity) {
		if (hotShopEntity != null) {
			Trace.i(TAG, "hotShopEntity.address: " + hotShopEntity.address);
			Bundle b = new Bundle();
			b.putSerializable("shop", hotShopEntity);
			setResult(RESULT_OK, getIntent().putExtra("s", b));
			finish();
		}
	}
}
