/*
 * Shows a paged list of the shops a user has favourited, for the uid passed in the intent.
 * onCreate sets the title and mSidStr. ParamInit.isSelf decides whether uid is the signed-in user;
 * for another user, sex 1 or 2 picks the title. Paging works like the hot-shop list:
 * sendRequest(0) reloads page 1 and sendRequest(1) asks for the next page. The callback replaces
 * or appends rows, toggles the load-more footer from has_more, and then shows an empty footer when
 * no shops are loaded. Rows have no click handler here.
 */
package com.caltatec.eat.series;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.HotShopOrderEntity;
import com.entity.HotShopsEntityBack;
import com.entity.ShopAreaEntity;
import com.entity.ShopDetailEntity;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.ShopLikeListAdapter;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

/**
 * 用户收藏的餐厅列表，与ShopHotList差不多
 */
public class ShopLikeList extends UserListActivity implements View.OnClickListener {

	private ShopLikeListAdapter mAdapter;
	private ArrayList<ShopDetailEntity> mNewItems = new ArrayList<ShopDetailEntity>();
	private int mWhich, mPage = 1;
	/**
	 * mSidStr becomes "my_follow" for the user's own list and "follow" for another user's list. It
	 * is not read in this file.
	 */
	public String mSidStr,uid,sex;

	ArrayList<ShopAreaEntity> district_list;
	ArrayList<String> categories_list;
	ArrayList<HotShopOrderEntity> sort_list;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		uid = getIntent().getStringExtra("uid");
		sex = getIntent().getStringExtra("sex");
		Trace.i(TAG, "uid: " + uid);
		if(ParamInit.isSelf(this, uid)){
			mTitle.setText(R.string.mILikeShopTitle);
			mSidStr="my_follow";
		}else{
			// sex is parsed with Integer.valueOf, so a non-numeric value throws
			// NumberFormatException. Values other than 1 or 2 keep the default title but still set
			// mSidStr to "follow". A null sex skips both the title change and mSidStr.
			if(sex!=null){
			switch(Integer.valueOf(sex)){
			case 1:
				mTitle.setText(R.string.mTALikeShopTitle);
				break;
			case 2:
				mTitle.setText(R.string.mTALvLikeShopTitle);
				break;
			}
			mSidStr="follow";
		}
		}
		
	}

	/**
	 * Footer toggle shared in form with the fans list: showing replaces any footer with subView,
	 * hiding removes it. The visibility checks keep repeat calls from adding the footer twice.
	 */
	protected void showNoneImage(View subView, boolean isShow, String mDes,
			int mHeadH) {
		Trace.i(TAG, "isShow: " + isShow);
		if (isShow) {
			if (subView.getVisibility() == View.GONE) {
				subView.setVisibility(View.VISIBLE);
				Trace.i("", "mListView.getHeight(): " + mListView.getHeight());
				mListView.removeFooterView();
					mListView.addFooterView(subView, null, false);
			}
		} else {
			if (subView.getVisibility() == View.VISIBLE) {
				subView.setVisibility(View.GONE);
				mListView.removeFooterView(subView);
			}
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.shop_like_list;
	}

	private TextView mTitle;
	private Button mBackBtn;

	@Override
	public void findView() {
		// The empty footer is inflated here with no parent and starts GONE, so the first
		// showNoneImage(true) will attach it.
		emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.empty_foot_shoplikelist, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		// This is the default title; onCreate may replace it for another user's list.
		mTitle.setText(R.string.mILikeShopTitle);
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	private static final String TAG = "ShopList";

	private void getShopLikeList() {
		Request request = new Request();
		request.setUrl("http://mapi.app.example/eat/get_my_follow_shop");
		request.addPostParam("page", mPage);
		// uid is posted only when non-empty. Without it, the request carries just the page number.
		if(!TextUtils.isEmpty(uid)){
			request.addPostParam("uid", uid);
		}
		Trace.i(TAG, "request.getPostParam(): " + request.getPostParam());
		JsonCallback<HotShopsEntityBack> jsonCallback = new JsonCallback<HotShopsEntityBack>() {

			@Override
			public void callback(HotShopsEntityBack mEntity) {

				/**
				 * 一般情况下，添加完毕后，foot需要重新显示
				 */
				if (mEntity != null && mEntity.list != null) {
					// Only a refresh clears the rows; a load-more appends the new page after the
					// rows already loaded.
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
				// has_more == 1 keeps the load-more footer. Anything else, or a null entity,
				// removes it.
				if (mEntity != null && mEntity.has_more == 1) {
					mListView.addFooterView();
				} else {
					mListView.removeFooterView();
				}
				mListView.onRefreshComplete(mWhich);
				// This runs after the footer update, so with zero shops the empty footer replaces
				// the load-more footer.
				showNoneImage(emptyView, isEmpty(), "",
						0);
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				// Undoes the increment from sendRequest(1). For example, if loading page 2 fails,
				// mPage returns to 1 and the next load-more asks for page 2 again.
				if (mWhich == 1 && mPage > 1) {
					mPage--;
				}
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}

		};
		jsonCallback.setBackType(HotShopsEntityBack.class);
		request.setCallback(jsonCallback);
		request.execute(this);
	}

	/**
	 * Stores references to the response's filter lists; this file does not call it.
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
		mAdapter = new ShopLikeListAdapter(this, mNewItems);
		mListView.setAdapter(mAdapter);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		/**
		 * 监听器，加载新数据
		 */
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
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
			getShopLikeList();
			break;
		case 1:
			// The page number is raised before the request goes out; a failed request lowers it
			// again.
			mPage++;
			getShopLikeList();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isEmpty() {
		// True when no shops are loaded, which shows the empty footer.
		return mNewItems.size() == 0;
	}

	/**
	 * Returns the shop to the caller as the Bundle extra "s" holding the key "shop", sets
	 * RESULT_OK and finishes. A null shop does nothing.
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
