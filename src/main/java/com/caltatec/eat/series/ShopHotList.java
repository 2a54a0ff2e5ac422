/*
 * Shows a paged list of hot shops, ranked by the intent's sort value and narrowed to a city when
 * one is given. sendRequest(0) restarts at page 1, and sendRequest(1) moves to the next page.
 * getShopList posts page, sort and city. Its callback either replaces the rows (refresh) or
 * appends to them, keeps the filter lists from the response, and shows a load-more footer while
 * has_more is 1. Reaching the last row asks the list for more data. Tapping a row opens ShopDetail
 * for that shop.
 */
package com.caltatec.eat.series;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.HotShopOrderEntity;
import com.entity.HotShopsEntityBack;
import com.entity.ShopAreaEntity;
import com.entity.ShopDetailEntity;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.ShopHotListAdapter;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.ClickHelper;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

/**
 * 热门餐厅列表---
 */
public class ShopHotList extends UserListActivity implements View.OnClickListener {

	private static final String TAG = "ShopList";

	private ShopHotListAdapter mAdapter;
	private ArrayList<ShopDetailEntity> mNewItems = new ArrayList<ShopDetailEntity>();
	/**
	 * mPage is the page to request next. sendRequest changes it before the request, and the error
	 * handler moves it back.
	 */
	private int mWhich, mPage = 1;
	/**
	 * sort is read from the intent in findView and defaults to 0.
	 */
	private int sort;
	private String mCity;

	@Override
	protected int getLayout() {
		return R.layout.shop_hot_list;
	}

	private TextView mTitle;
	private Button mBackBtn;

	@Override
	public void findView() {
		sort = getIntent().getIntExtra("sort", 0);
		mCity = getIntent().getStringExtra("mCity");
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.mShopHotListTitleStr);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	/**
	 * Filter option lists copied from any response that has a district list. They are stored but
	 * not read in this activity.
	 */
	ArrayList<ShopAreaEntity> district_list;
	ArrayList<String> categories_list;
	ArrayList<HotShopOrderEntity> sort_list;

	private void getShopList() {
		BaseRequest<HotShopsEntityBack> request = new GsonRequest<HotShopsEntityBack>("http://mapi.app.example/eat/get_hot_shop") {

			@Override
			public void callback(HotShopsEntityBack mEntity) {

				if (mEntity != null && mEntity.list != null) {
					Trace.i("BaseRequest", "mEntity.poi_list.size(): "
							+ mEntity.list.size());
					// Only a refresh clears the earlier rows. After two loaded pages, a refresh
					// leaves just page 1's shops, while a load-more keeps every earlier page and
					// adds the new one.
					switch (mWhich) {
					case 0:
						mNewItems.clear();
						break;
					default:
						break;
					}
					mNewItems.addAll(mEntity.list);
					mAdapter.notifyDataSetChanged();
				}
				// All three filter lists are copied whenever district_list is present, even if the
				// other two are null.
				if (mEntity != null && mEntity.district_list != null) {
					handleFilter(mEntity);
				}

				// has_more == 1 keeps the load-more footer. Any other value, or a null entity,
				// removes it.
				if (mEntity != null && mEntity.has_more == 1) {
					mListView.addFooterView();
				} else {
					mListView.removeFooterView();
				}
				mListView.onRefreshComplete(mWhich);
			}
			
			@Override
			public void onHasAnyException(VolleyError e) {
				super.onHasAnyException(e);
				// Example: a load-more for page 3 fails, mPage drops back to 2, and the next
				// load-more asks for page 3 again. The mPage > 1 guard stops it from going below
				// 1.
				if (mWhich == 1 && mPage > 1) {
					mPage--;
				}
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}

		}.setClazz(HotShopsEntityBack.class);
		request.setLogAble(true);
		request.addPostParam("page", mPage);
		request.addPostParam("sort", sort);
		if (!TextUtils.isEmpty(mCity)) {
			request.addPostParam("city", mCity);
		}
		request.execute(this);
	}

	/**
	 * Stores the response's list references rather than copies.
	 */
	protected void handleFilter(HotShopsEntityBack mBack) {
		district_list = mBack.district_list;
		categories_list = mBack.categories_list;
		sort_list = mBack.sort_list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackBtn:
			finish();
			break;
		}
	}

	@Override
	public void headRefresh() {

	}

	@Override
	public void setContentAdapter() {
		mAdapter = new ShopHotListAdapter(this, mNewItems);
		mListView.setAdapter(mAdapter);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int mPos, long id) {
				// Rapid repeated taps are ignored, so the detail screen is not opened twice.
				if (ClickHelper.isFastDoubleClick())
					return;
				// List positions count header rows. With one header, tapping position 1 gives item
				// 0. The bounds check then skips header and footer rows.
				mPos -= mListView.getHeaderViewsCount();
				if (mNewItems.size() > mPos && mPos >= 0) {
					Intent eatShop = new Intent();
					eatShop.setClass(ShopHotList.this, ShopDetail.class);
					eatShop.putExtra("shopId",
							mNewItems.get(mPos).shop_id);
					eatShop.putExtra("_sid",
							"publish");
					startActivity(eatShop);
				}
			}
		});
		/**
		 * 监听器，加载新数据
		 */
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// When the last row becomes visible, the list is asked to load its next page of
				// data.
				mListView.getLastPageData();
			}
		});
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		switch (which) {
		case 0:
			mPage = 1;
			getShopList();
			break;
		case 1:
			// The page number is raised before the request, so after page 1 a load-more asks for
			// page 2. It is lowered again when the request fails.
			mPage++;
			getShopList();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isEmpty() {
		// Always returns false, so this activity never reports itself as empty.
		return false;
	}

	/**
	 * Hands the chosen shop back to the caller. It puts the shop into a Bundle under "shop",
	 * attaches that Bundle as the extra "s" on the launching intent, sets RESULT_OK and finishes.
	 * A null shop does nothing.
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
