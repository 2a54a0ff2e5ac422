/*
 * Lets the user choose a province and city and then browse shops for that region, using a list
 * whose header holds a search box, a hot-keyword grid, a business-district grid and a cuisine
 * grid. Each pull refresh first asks LbsManager for a location, then posts the chosen region and
 * fills the three grids from one HotAreaEntityBack response. A grid tap, a submitted search, or
 * the near, hot and like handlers open a shop-list screen for a result. Picking a region in the
 * WheelTwo dialog stores it and refreshes again. A shop returned from any of those screens is
 * passed up to this activity's caller, and then the activity finishes.
 */
package com.caltatec.eat.series;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.HotAreaEntityBack;
import com.entity.ShopDetailEntity;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.ShopAreaHotSeachAdapter;
import com.caltatec.eat.adapter.ShopAreaListAdapter;
import com.caltatec.eat.adapter.ShopAreaGridAdapter;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.ActPools;
import com.util.AreaJsonHelper;
import com.util.PixelDpHelper;
import com.obrora.list.PullToRefreshView;
import com.obrora.rule.DialogListener;
import com.obrora.wheel.WheelTwo;

import java.util.ArrayList;

public class ShopAreaList extends UserListActivity implements View.OnClickListener{
	
	private static final String TAG="ShopAreaList";
	
	private LayoutInflater mInflater;
	private TextView mTitle;
	private Button mBackBtn;
	private View eatAddrHeader;
	private TextView mAreaHotTitle;
	/**
	 * Last response from the area request, or null until one arrives; hotShopClick and
	 * likeShopClick read its hot_shop_sort.
	 */
	public HotAreaEntityBack mEntity;
	private GridView mAreaHotGrid;
	private GridView mAreaGrid;
	private GridView mCaiXiGrid;
	public View mSerachView;
	private ArrayList<String> mCaiXiDatas=new ArrayList<String>();
	private ArrayList<String> mAreaDatas=new ArrayList<String>();
	private ArrayList<String> mAreaHotDatas=new ArrayList<String>();
	ArrayList<String> mEatDetailDatas=new ArrayList<String>();
	private ShopAreaListAdapter mAdapter;
	/**
	 * Values sent as the whichOne extra so the opened ShopList knows which entry point launched
	 * it.
	 */
	public final static int FIRST_NEAR=1;
	public final static int SECOND_HOT_SEARCH=2;
	public final static int THIRD_CAIXI_SEARCH=3;
	public final static int FOURTH_AREA_SEARCH=4;
	private ShopAreaHotSeachAdapter mAreaHotAdapter; 
	private ShopAreaGridAdapter mAreaAdapter; 
	private ShopAreaGridAdapter mCaiXiAdapter; 
	/**
	 * Refresh mode saved by sendRequest so the asynchronous callbacks can hand the same value to
	 * onRefreshComplete.
	 */
	private int mWhich;
	private EditText search_edit;
	private TextView search_cancel;
	
	/**
	 * Region used for requests and shown on mNextBtn; empty until set from the location result or
	 * from the wheel dialog.
	 */
	private String mProv;
	private String mCity;
	private ArrayList<String> mProvList;
	/**
	 * Runs parallel to mProvList: mCityList.get(i) holds the cities of province i, and the wheel
	 * dialog selects by these indexes.
	 */
	private ArrayList<ArrayList<String>> mCityList;
	private Button mNextBtn;
	@Override
	public void init() {
		ActPools.setActiveContext(this.toString(), this);
		setContentView(getLayout());
		// findView must run before setContentAdapter, because setContentAdapter adds the
		// eatAddrHeader built here to mListView.
		findView();
		
		//init empty view
		emptyView=LayoutInflater.from(this).inflate(R.layout.empty_foot, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mEmptyTxt=(TextView) emptyView.findViewById(R.id.mEmptyTxt);
		showNoneImage(false, "", 0);
		mListView = (PullToRefreshView) findViewById(R.id.mList);
		setContentAdapter();
		mListView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

			@Override
			public void onRefresh(final int which) {
				// Every refresh asks for the location again, but the region comes from it only
				// while both mProv and mCity are empty, so a region picked in the dialog survives
				// later refreshes.
				LbsManager.getInstance().getLocation(ShopAreaList.this,new LbsListener() {
					@Override
					public void onComplete(final LBSLocation locationInfo,LbsListener.LbsResult result) {
						if (TextUtils.isEmpty(mProv)&&TextUtils.isEmpty(mCity)) {
							LBSLocation.CityInfo cityInfo = locationInfo.getCity();
							if (cityInfo!=null) {
								cityInfo = LBSLocation.changeCity(cityInfo);
								mProv=cityInfo.prov;
								mCity=cityInfo.city;
							}
						}
						// The city is preferred as the button label. If neither value is known, no
						// request is sent; instead the picker opens at its first entries, and
						// confirming it refreshes again.
						if (!TextUtils.isEmpty(mCity)) {
							mNextBtn.setText(mCity);
							sendRequest(which);
						}else if (!TextUtils.isEmpty(mProv)) {
							mNextBtn.setText(mProv);
							sendRequest(which);
						}else {
							showCityDialog(0,0);
						}
					}
				});
				
			}
		});
		// Starts the first refresh in mode 0, the only mode for which sendRequest loads data.
		mListView.initRefresh(0);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.mBackBtn:
			finish();
			break;
		case R.id.mNextBtn:
			// Returns the province and city indexes that preselect the wheel for the current
			// region.
			int[] indexes = AreaJsonHelper.findProvAndCity(this, mProv, mCity);
			showCityDialog(indexes[0], indexes[1]);
			break;

		default:
			break;
		}
		
	}

	public void showCityDialog(int firstIndex,int secondIndex) {
		final WheelTwo mDialog = new WheelTwo(this,R.style.progress);
		mDialog.setProvinces(mProvList);
		mDialog.setCities(mCityList);
		// flag becomes true when the button label equals any province or any city in the lists.
		// Only then are the given indexes used; an unmatched label starts the wheel at 0,0, and an
		// empty label leaves initIndex uncalled.
		boolean flag=false;
    	String tempStr = mNextBtn.getText().toString();
        for(String provStr:mProvList){
        	if (TextUtils.equals(provStr, tempStr)) {
				flag=true;
			}
        }
        for (int i = 0; i < mCityList.size(); i++) {
			for (int j = 0; j < mCityList.get(i).size(); j++) {
				if (TextUtils.equals(mCityList.get(i).get(j), tempStr)) {
					flag=true;
				}
			}
		}
        if (!TextUtils.isEmpty(tempStr)) {
	        // The label "台湾" always starts the wheel at the first entries, even when it matches a
	        // list entry.
	        if (!TextUtils.equals(tempStr, "台湾") && flag) {
	        	mDialog.initIndex(firstIndex, secondIndex);
			}else {
				mDialog.initIndex(0, 0);
			}
        }
		mDialog.setDialogListener(new DialogListener() {

			@Override
			public void onPositive(String id) {

			}

			@Override
			public void onPositive(Bundle bundle) {
				mProv= bundle.getString("first");
				mCity= bundle.getString("second");
				mNextBtn.setText(mCity);
				mListView.initRefresh(0);

			}

			@Override
			public void onNegative() {

			}
		});

		mDialog.show();

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode is not checked, so results from codes 1 and 2 are handled the same way.
		// The bundle under "s", which holds a serializable ShopDetailEntity under "shop", is
		// returned under the same key as this activity's own result.
		if (resultCode == RESULT_OK&&data!=null) {
			Bundle b1 = data.getBundleExtra("s");
			ShopDetailEntity shopEntity=(ShopDetailEntity) b1.getSerializable("shop");
			Trace.i(TAG, "shopEntity.address in ShopAreaList : "+shopEntity.address);
			setResult(RESULT_OK,getIntent().putExtra("s", b1));
			finish();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.eat_addr;
	}

	@Override
	public void findView() {
		// Parsed from resource arrays; their order fixes the wheel indexes used by findProvAndCity
		// and initIndex.
		mProvList= AreaJsonHelper.initProvs(getResources().getStringArray(R.array.provinceInArea));
		mCityList=AreaJsonHelper.initCities(getResources().getStringArray(R.array.eatCityInArea));
		
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mEatAddrTitleStr);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.mNextBtn);
		mNextBtn.setOnClickListener(this);
		mInflater = LayoutInflater.from(this);
		// Inflated without a parent; setContentAdapter attaches it to the list as a header.
		eatAddrHeader = mInflater.inflate(R.layout.eat_addr_header, null);
		mAreaHotTitle = (TextView) eatAddrHeader.findViewById(R.id.mAreaHotTitle);
		mAreaHotGrid = (GridView) eatAddrHeader.findViewById(R.id.mAreaHotGrid);
		mAreaHotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				hotSearchShop(position);
			}
		});
		mAreaHotAdapter = new ShopAreaHotSeachAdapter(this, mAreaHotDatas);
		mAreaHotGrid.setAdapter(mAreaHotAdapter);
		
		mSerachView = eatAddrHeader.findViewById(R.id.mSerachView);
		search_edit=(EditText) mSerachView.findViewById(R.id.search_edit);
		search_cancel=(TextView)  mSerachView.findViewById(R.id.search_cancel);
		search_edit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // The cancel control is shown only when the trimmed text is non-empty. Clearing
                // the text re-runs this watcher, which hides the control again.
                if(!search_edit.getText().toString().trim().equals("")){
                    search_cancel.setVisibility(View.VISIBLE);
                    search_cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							search_edit.setText("");
						}
					});
                }else{
                    search_cancel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false; 
                // Action 3 is the IME search action. An Enter key press reported as IME_NULL, on
                // key down or with no event, is accepted too. Either case hides the keyboard and
                // opens ShopList with the typed keyword, placeholder area, category and order
                // values, and the button's city; returning true consumes the action.
                if (actionId == 3 || (actionId == EditorInfo.IME_NULL
                		&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
								0);
					}
					// 隐藏键盘
                	Intent intent=new Intent();
                	intent.setClass(ShopAreaList.this, ShopList.class);
                	intent.putExtra("keyword",search_edit.getText().toString().toString());
                	intent.putExtra("mArea", "全部商圈");
                	intent.putExtra("mCity", mNextBtn.getText().toString());
                	intent.putExtra("mCategory", "全部菜系");
                	intent.putExtra("mOrder", "默认排序");
                	intent.putExtra("whichOne", ShopAreaList.SECOND_HOT_SEARCH);
                	// Request code 1 is used for search and grid launches, and 2 for the near, hot
                	// and like launches.
                	startActivityForResult(intent, 1);
                    flag = true;   
                }
                return flag;  
			}});
		
		mAreaGrid = (GridView) eatAddrHeader.findViewById(R.id.mAreaGrid);
		mAreaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 进入二级 消费商户分页
				areaShop(position);
			}
		});
		mAreaAdapter = new ShopAreaGridAdapter(this, mAreaDatas);
		mAreaGrid.setAdapter(mAreaAdapter);
		mCaiXiGrid = (GridView) eatAddrHeader.findViewById(R.id.mCaiXiGrid);
		mCaiXiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 进入二级 消费商户分页
				caiXiShop(position);
			}
		});
		mCaiXiAdapter = new ShopAreaGridAdapter(this, mCaiXiDatas);
		mCaiXiGrid.setAdapter(mCaiXiAdapter);
	}

	@Override
	public void headRefresh() {
		
	}


	@Override
	public void setContentAdapter() {

		mAdapter = new ShopAreaListAdapter(this, mEatDetailDatas);
		mListView.addHeaderView(eatAddrHeader);
		mListView.setAdapter(mAdapter);
		
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		// Only mode 0 loads data; other modes do nothing here.
		switch (which) {
		case 0:
			getAreaInfo();
			break;
		default:
			break;
		}
	}

	private void getAreaInfo() {

		// Each list is cleared before it is refilled, so repeated refreshes do not duplicate
		// items. The hot-keyword section is hidden when its list is null or empty. The district
		// and cuisine grids keep their previous items when their lists are null. onRefreshComplete
		// runs on both success and error, so the refresh indicator always stops.
		BaseRequest<HotAreaEntityBack> request = new GsonRequest<HotAreaEntityBack>(
				"http://mapi.example/eat/get_hot_business_district") {
					@Override
					public void callback(HotAreaEntityBack mEntity) {
						ShopAreaList.this.mEntity = mEntity;
						// 加载热词搜索数据
						if (mEntity != null && mEntity.hot_keyword_list != null &&mEntity.hot_keyword_list.size()>0) {
							mAreaHotTitle.setVisibility(View.VISIBLE);
							mAreaHotGrid.setVisibility(View.VISIBLE);
							// Hot-keyword rows use 40dp and the other two grids use 45dp, because
							// of the margin argument.
							calHeight(mAreaHotGrid, mEntity.hot_keyword_list.size(), 0);
							mAreaHotDatas.clear();
							mAreaHotDatas.addAll(mEntity.hot_keyword_list);
							mAreaHotAdapter.notifyDataSetChanged();
						}else {
							mAreaHotTitle.setVisibility(View.GONE);
							mAreaHotGrid.setVisibility(View.GONE);
						}

						// 加载热门商圈数据
						if (mEntity != null && mEntity.hot_business_district_list != null ) {
							calHeight(mAreaGrid, mEntity.hot_business_district_list.size(), 5);
							mAreaDatas.clear();
							mAreaDatas.addAll(mEntity.hot_business_district_list);
							mAreaAdapter.notifyDataSetChanged();

						}

						// 加载菜系数据
						if (mEntity != null && mEntity.categories_of_food_list != null) {

							mCaiXiDatas.clear();
							calHeight(mCaiXiGrid, mEntity.categories_of_food_list.size(), 5);
							mCaiXiDatas.addAll(mEntity.categories_of_food_list);
							mCaiXiAdapter.notifyDataSetChanged();
						}

						mListView.onRefreshComplete(mWhich);
					};

					@Override
					public void onHasAnyException(VolleyError e) {
						super.onHasAnyException(e);
						Trace.showShortToast(R.string.mNetError);
						mListView.onRefreshComplete(mWhich);
					}
				}.setClazz(HotAreaEntityBack.class);
		// Province and city are posted only when known, so the first request after a failed
		// location carries neither.
		if (!TextUtils.isEmpty(mProv)) {
			request.addPostParam("prov", mProv);
		}
		if (!TextUtils.isEmpty(mCity)) {
			request.addPostParam("city", mCity);
		}
		request.setLogAble(true);
		request.execute(this);
	}

	@Override
	protected boolean isEmpty() {
		return false;
	}
	
	/**
	 * Treats the grid as three columns: rows = ceil(size/3), and height = rows ×
	 * dip2px(40+margin). For example, 7 items with margin 5 give 2+1=3 rows, which is 3 × 45dp
	 * converted to pixels; 0 items give a height of 0. The grid's layout params must be
	 * RelativeLayout.LayoutParams for the cast.
	 */
	private void calHeight(GridView mAreaHotGrid, int size,int margin) {
		int everyHeight = PixelDpHelper.dip2px(this, 40+margin);
		int totalHeight = size/3 + ((size%3==0)?0:1);
		int calHeight = everyHeight*totalHeight;
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mAreaHotGrid.getLayoutParams();
		params.height=calHeight;
		mAreaHotGrid.setLayoutParams(params);
	}
	
	public void areaShop(int mPos) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopList.class);
		// The position indexes mAreaDatas, the same list the district adapter shows.
		eat1.putExtra("mArea",mAreaDatas.get(mPos));
		eat1.putExtra("mCategory","全部菜系");
		eat1.putExtra("mCity", mNextBtn.getText().toString());
		eat1.putExtra("mOrder", "默认排序");
		eat1.putExtra("whichOne", ShopAreaList.FOURTH_AREA_SEARCH);
		startActivityForResult(eat1, 1);
	}
	
	public void caiXiShop(int mPos) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopList.class);
		eat1.putExtra("mCategory",mCaiXiDatas.get(mPos));
		eat1.putExtra("mArea", "全部商圈");
		eat1.putExtra("mCity", mNextBtn.getText().toString());
		eat1.putExtra("mOrder", "默认排序");
		eat1.putExtra("whichOne", ShopAreaList.THIRD_CAIXI_SEARCH);
		startActivityForResult(eat1, 1);
	}

	public void hotSearchShop(int mPos) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopList.class);
		eat1.putExtra("keyword",mAreaHotDatas.get(mPos));
		eat1.putExtra("mArea", "全部商圈");
		eat1.putExtra("mCategory", "全部菜系");
		eat1.putExtra("mOrder", "默认排序");
		eat1.putExtra("mCity", mNextBtn.getText().toString());
		eat1.putExtra("whichOne", ShopAreaList.SECOND_HOT_SEARCH);
		startActivityForResult(eat1, 1);
	}

	/**
	 * Opens ShopList sorted by nearest within the "5km" area label; unlike the other launches, no
	 * city extra is sent.
	 */
	public void nearShopClick(View v) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopList.class);
		eat1.putExtra("mOrder", "离我最近");
		eat1.putExtra("mArea", "5km");
		eat1.putExtra("mCategory", "全部菜系");
		eat1.putExtra("whichOne", ShopAreaList.FIRST_NEAR);
		startActivityForResult(eat1, 2);
	}

	public void hotShopClick(View v) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopHotList.class);
		if (mEntity != null) {
			// The sort is added only after a response has arrived; otherwise the extra is absent.
			eat1.putExtra("sort", mEntity.hot_shop_sort);
		}
		eat1.putExtra("mCity", mNextBtn.getText().toString());
		startActivityForResult(eat1, 2);
	}
	
	public void likeShopClick(View v) {
		Intent eat1 = new Intent();
		eat1.setClass(this, ShopLikeList.class);
		if (mEntity!=null) {
			eat1.putExtra("sort", mEntity.hot_shop_sort);
		}
		startActivityForResult(eat1, 2);
	}



}
