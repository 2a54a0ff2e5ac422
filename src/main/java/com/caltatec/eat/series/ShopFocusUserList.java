/*
 * Shows the users who have favourited one shop, using the shop id passed in the launching intent.
 * sendRequest(0) calls getShopFocusUserList, which posts shop_id to the shop-fans endpoint. The
 * callback replaces the contents of mNewItems, which the adapter built in setContentAdapter reads
 * directly. It then ends the list's refresh and shows or hides an empty-state footer. Any other
 * request kind does nothing.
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

import com.entity.ShopFocusUserEntity;
import com.entity.ShopFocusUserEntityBack;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.ShopFocusUserListAdapter;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;

import java.util.ArrayList;

/**
 * 收藏餐厅的人列表
 */
public class ShopFocusUserList extends UserListActivity implements View.OnClickListener {

	private ShopFocusUserListAdapter mAdapter;
	/**
	 * The adapter holds this same list object, so callbacks change it in place and then notify the
	 * adapter. Assigning a new list here would leave the adapter showing stale rows.
	 */
	private ArrayList<ShopFocusUserEntity> mNewItems = new ArrayList<ShopFocusUserEntity>();
	/**
	 * mWhich keeps the request kind from sendRequest so the asynchronous callback can hand it back
	 * to onRefreshComplete.
	 */
	private int mWhich, mPage = 1;
	private String last_id, shopId;

	/**
	 * Shows or hides the empty footer. Showing first removes whatever footer the list has, then
	 * adds subView as a non-selectable footer. Because of the visibility checks, a repeat call
	 * with the same flag changes nothing, so the footer is never added twice. mDes and mHeadH are
	 * not read.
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
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		shopId = getIntent().getStringExtra("shopId");
		// emptyView starts GONE, so the first showNoneImage(true) passes its GONE check and
		// attaches the footer.
		emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.empty_foot_shopfocususerlist, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
	}

	private final static String TAG = "ShopFocusUserList";

	@Override
	protected int getLayout() {
		return R.layout.shop_focus_user_list;
	}

	private TextView mTitle;
	private Button mBackBtn;

	@Override
	public void findView() {
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("收藏餐厅的人");
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	private void getShopFocusUserList() {
		Request request = new Request();
		request.setUrl("http://mapi.app.example/eat/get_shop_fans_list");
		// The "page" parameter is sent only while last_id is non-empty.
		if (!TextUtils.isEmpty(last_id)) {
			request.addPostParam("page", last_id);
		}
		request.addPostParam("shop_id", shopId);
		Trace.i(TAG, "request.getPostParam(): " + request.getPostParam());
		JsonCallback<ShopFocusUserEntityBack> jsonCallback = new JsonCallback<ShopFocusUserEntityBack>() {

			@Override
			public void callback(ShopFocusUserEntityBack mEntity) {
				Trace.i("JsonCallback", "mEntity: " + mEntity);
				// A null entity or a null list leaves the current rows as they are, but the
				// refresh is still ended and the empty check still runs.
				if (mEntity != null && mEntity.list != null) {
					Trace.i("JsonCallback", "mEntity.list.size(): " + mEntity.list.size());
					// The rows are replaced rather than appended, because only a refresh request
					// reaches this callback.
					mNewItems.clear();
					mNewItems.addAll(mEntity.list);
					mAdapter.notifyDataSetChanged();
				}
				mListView.onRefreshComplete(mWhich);
				showNoneImage(emptyView, isEmpty(), "",
						0);
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}

		};
		// Tells the callback which class to parse the JSON response into.
		jsonCallback.setBackType(ShopFocusUserEntityBack.class);
		request.setCallback(jsonCallback);
		request.execute(this);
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
		mAdapter = new ShopFocusUserListAdapter(this, mNewItems);
		mListView.setAdapter(mAdapter);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		// Only kind 0 (refresh) loads data. Any other value, such as a load-more, is ignored.
		switch (which) {
		case 0:
			mPage = 1;
			getShopFocusUserList();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isEmpty() {
		// Controls the empty footer: it is shown exactly when no users have been loaded.
		return mNewItems.size() == 0;
	}
}
