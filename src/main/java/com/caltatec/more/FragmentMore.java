package com.caltatec.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.intent.IntentHelperFacade;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicFragment;
import com.caltatec.main.Home;
import com.caltatec.more.adapter.MoreAdapter;
import com.conts.IntPools;
import com.db.XmlDB;
import com.entity.MoreBack;
import com.entity.MoreMenu;
import com.entity.MoreMenuItem;
import com.entity.ParamMenuItem;
import com.google.gson.Gson;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.task.ParamInit;
import com.util.ClickHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Home's "more" page: groups of entries (settings, help, feedback ...) from the menu item's
 * data.url (reply MoreBack), kept under ParamInit.mMoreKey so the page shows at once next time.
 * An entry opens its action: a web page when it is a URL, otherwise the native page of that name.
 */
public class FragmentMore extends BasicFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "FragmentMore";

	private ParamMenuItem mItem;
	private String mTitleStr;
	private String mUrl;

	public RelativeLayout mRootView;
	public TextView mTitle;
	private ListView mListView;
	private final List<MoreMenuItem> mItems = new ArrayList<MoreMenuItem>();
	private MoreAdapter mAdapter;

	public void initParam(ParamMenuItem item) {
		mItem = item;
		if (mItem == null) {
			return;
		}
		if (!TextUtils.isEmpty(mItem.desc)) {
			mTitleStr = mItem.desc;
		} else if (mItem.data != null) {
			mTitleStr = mItem.data.title;
		}
		if (mItem.data != null && !TextUtils.isEmpty(mItem.data.url)) {
			mUrl = mItem.data.url;
		}
		if (mTitle != null) {
			mTitle.setText(mTitleStr);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (RelativeLayout) inflater.inflate(R.layout.more, null);
		mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
		Button menuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		menuBtn.setOnClickListener(this);
		mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText(mTitleStr);
		mListView = (ListView) mRootView.findViewById(R.id.mList);
		mAdapter = new MoreAdapter(getActivity(), mItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		showMenus(ParamInit.getMore(getActivity()));
		refreshPage();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}

	/** Reloads the entries from the server (once the page is shown). */
	public void refreshPage() {
		if (mListView == null || getActivity() == null || TextUtils.isEmpty(mUrl)) {
			return;
		}
		Request request = new Request(mUrl);
		request.setHttpType("GET");
		request.setCallback(new JsonCallback<MoreBack>() {
			@Override
			public void callback(MoreBack back) {
				if (back != null && back.ok == 1 && back.menu != null) {
					XmlDB.getInstance(getActivity()).saveKey(ParamInit.mMoreKey, new Gson().toJson(back.menu));
					showMenus(back.menu);
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				if (mItems.isEmpty()) {
					Trace.showShortToast(R.string.mNetError);
				}
			}
		}.setBackType(MoreBack.class));
		request.execute(getActivity());
	}

	/** One row per entry, a gap row between groups. */
	private void showMenus(List<MoreMenu> menus) {
		if (menus == null || mAdapter == null) {
			return;
		}
		mItems.clear();
		for (MoreMenu group : menus) {
			if (group == null || group.child_lib == null || group.child_lib.isEmpty()) {
				continue;
			}
			if (!mItems.isEmpty()) {
				MoreMenuItem gap = new MoreMenuItem();
				gap.type = MoreAdapter.TYPE_SECTION;
				mItems.add(gap);
			}
			mItems.addAll(group.child_lib);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int pos = position - mListView.getHeaderViewsCount();
		if (pos < 0 || pos >= mItems.size() || ClickHelper.isFastDoubleClick()) {
			return;
		}
		MoreMenuItem item = mItems.get(pos);
		if (item.has_new == 1) {
			item.has_new = 0;
			mAdapter.notifyDataSetChanged();
		}
		if (TextUtils.isEmpty(item.action)) {
			return;
		}
		if (item.action.startsWith("http")) {
			ScreenManager.showWeb(getActivity(), item.action, null, false);
		} else {
			IntentHelperFacade.getInstance().startActivity(getActivity(), item.action, (Map<String, String>) null);
		}
	}

	@Override
	public void onClick(View v) {
		v.startAnimation(IntPools.getAlphaAnim());
		if (v.getId() == R.id.mMenuBtn && getActivity() instanceof Home && ((Home) getActivity()).slidingMenu != null) {
			((Home) getActivity()).slidingMenu.showMenu();
		}
	}
}
