/*
 * Shows the dating events in progress for one shop, whose id comes from the "shopId" intent extra.
 * A refresh in mode 0 posts shop_id with a progress dialog attached. It replaces the list when the
 * reply has ok equal to 1, stops the refresh, and then shows or hides the empty footer through
 * this class's showNoneImage overload. Mode 1 only ends the refresh.
 */
package com.caltatec.eat.series;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.entity.EatListEntity;
import com.entity.EatListEntityBack;
import com.caltatec.R;
import com.caltatec.activities.UserListActivity;
import com.caltatec.eat.adapter.EatAdapter;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.DialogWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.obrora.MyDialog;

import java.util.ArrayList;

public class ShopDatingList extends UserListActivity implements View.OnClickListener{

	private TextView mTitle;
	private Button mBackBtn;
	private EatAdapter mAdapter;
	
	private String shopId;
	private ArrayList<EatListEntity> mEatDatas=new ArrayList<EatListEntity>();
	private int mWhich;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The footer is built after super.onCreate and starts hidden. Its root must be a
		// RelativeLayout for the cast.
		emptyView=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.empty_foot_shopdatinglist, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Acts only when the visibility actually changes. Showing removes any existing footer and then
	 * adds this one once; hiding removes it. Repeated calls with the same state therefore never
	 * stack footers.
	 */
	protected void showNoneImage(View subView,boolean isShow, String mDes, int mHeadH) {
		Trace.i("AbstractActivity", "isShow: "+isShow);
		if (isShow) {
			if (subView.getVisibility()==View.GONE) {
				subView.setVisibility(View.VISIBLE);
				Trace.i("", "mListView.getHeight(): "+mListView.getHeight());
				mListView.removeFooterView();
				mListView.addFooterView(subView, null, false);
			}
		}else {
			if (subView.getVisibility()==View.VISIBLE) {
				subView.setVisibility(View.GONE);
				mListView.removeFooterView(subView);
			}
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.shop_dating_list;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.mBackBtn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void findView() {
		// Read once here and posted as shop_id by getEatList.
		shopId = getIntent().getStringExtra("shopId");
		mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("正在进行中的约会");
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void headRefresh() {

	}

	@Override
	public void setContentAdapter() {
		mAdapter = new EatAdapter(this, mEatDatas);
		mListView.setAdapter(mAdapter);
		// A ColorDrawable of 0 is fully transparent, so tapped rows show no highlight.
		mListView.setSelector(new ColorDrawable(0));
	}

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		switch (which) {
		case 0:
			getEatList();
			break;
		case 1:
			// Mode 1 has no paged loading here, so the refresh indicator is stopped at once.
			mListView.onRefreshComplete(which);
			break;
		default:
			break;
		}
	}

	private void getEatList() {

		BaseRequest<EatListEntityBack> request = new GsonRequest<EatListEntityBack>(
				"http://mapi.example/eat/get_shop_dating_list") {
			@Override
			public void callback(EatListEntityBack mJson) {
				// Only a reply with ok == 1 replaces the items; any other reply keeps the old
				// list, but the empty-footer check still runs.
				if (mJson != null && mJson.ok == 1 ) {
					mEatDatas.clear();
					mEatDatas. addAll(mJson.list);
					mAdapter.notifyDataSetChanged();
				}

				mListView.onRefreshComplete(mWhich);
				Trace.i("BaseRequest", "mJson: "+mJson);
				showNoneImage(emptyView, isEmpty(), "", 0);
			}

			@Override
			public void onHasAnyException(VolleyError e) {
				// The error path stops the refresh but leaves the empty footer in its current
				// state.
				super.onHasAnyException(e);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setClazz(EatListEntityBack.class);

		request.setWatch(new DialogWatch<EatListEntityBack>()
		.setDialog(new MyDialog(this, true)));
		request.addPostParam("shop_id", shopId);
		request.setLogAble(true);
		request.execute(this);

	}
	@Override
	protected boolean isEmpty() {
		// Drives the empty footer: it is shown exactly when no items are held.
		return mEatDatas.size() == 0;
	}
	

}
