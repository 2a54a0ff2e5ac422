package com.obrora.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caltatec.R;
import com.dalvelix.OnSelectListener;
import com.entity.Sign;

import java.util.ArrayList;

/**
 * Single-level category (cuisine) picker for the shop list. Its entries are the server's category
 * names, passed in through buildList; the choice is reported as a Sign with mPopIndex 1 whose
 * mTitle is the category.
 */
public class ViewC extends LinearLayout implements ViewBaseAction {
	public Sign					mSign;
	private ListView			mList;
	private TextAdapter			mAdapter;
	private ArrayList<String>	groups	= new ArrayList<String>();
	private OnSelectListener	mOnSelectListener;

	public ViewC(Context context) {
		super(context);
		init(context);
	}

	public ViewC(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.shop_filter_center, this, true);
		mList = (ListView) findViewById(R.id.listView);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mAdapter = new TextAdapter(context, groups, R.color.mTabViewSelected, R.drawable.item_tab_ps);
		mAdapter.setType(TextAdapter.TYPE_PARENT);
		mList.setAdapter(mAdapter);
		mAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mSign.mParentIndex = position;
				mSign.mChildIndex = 0;
				saveTag(groups.get(position));
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(mSign);
				}
			}
		});
	}

	/**
	 * Creates the Sign on the first call, titled by the category passed in (may be null). Later
	 * calls keep the existing Sign.
	 */
	public void buildSign(String title) {
		if (mSign == null) {
			mSign = new Sign();
			mSign.mPopIndex = 1;
			mSign.mTitle = title;
		}
	}

	/**
	 * Takes the category names; null counts as empty. The rows are shown on the next show(Sign).
	 */
	public void buildList(ArrayList<String> categories) {
		groups.clear();
		if (categories != null) {
			groups.addAll(categories);
		}
	}

	/**
	 * Points the Sign at the category named mTitle; no match leaves it unchanged.
	 */
	public void initIndex(String mTitle) {
		if (mSign == null || TextUtils.isEmpty(mTitle)) {
			return;
		}
		for (int i = 0; i < groups.size(); i++) {
			if (TextUtils.equals(mTitle, groups.get(i))) {
				mSign.mParentIndex = i;
				mSign.mChildIndex = 0;
				mSign.mTitle = mTitle;
				break;
			}
		}
	}

	public void saveTag(String mTitle) {
		mSign.mTitle = mTitle;
	}

	public String getTitle() {
		return mSign.mTitle;
	}

	@Override
	public Sign getSign() {
		return mSign;
	}

	@Override
	public void show(Sign s) {
		if (s == null) {
			return;
		}
		if (s.mParentIndex >= 0 && s.mParentIndex < groups.size()) {
			mAdapter.setSelectedPosition(s.mParentIndex);
			mList.setSelection(s.mParentIndex);
		} else {
			mAdapter.setSelectedPosition(-1);
		}
	}

	/**
	 * Puts the marked row back on the current choice; this also redraws rows that buildList changed
	 * while the drop-down was closed.
	 */
	@Override
	public void hide() {
		show(mSign);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
}
