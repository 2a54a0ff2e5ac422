package com.obrora.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caltatec.R;
import com.dalvelix.OnSelectListener;
import com.entity.ShopAreaEntity;
import com.entity.Sign;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Two-level area picker for the shop list: districts on the left, the chosen district's
 * neighborhoods on the right. A district without neighborhoods is itself a choice (mChildIndex -1);
 * otherwise a neighborhood is. The choice is reported as a Sign with mPopIndex 0 whose mTitle is
 * the district or neighborhood name.
 */
public class ViewL extends LinearLayout implements ViewBaseAction {
	public Sign									mSign;
	private ListView							mGroupList;
	private ListView							mChildList;
	private TextAdapter							mGroupAdapter;
	private TextAdapter							mChildAdapter;
	private ArrayList<String>					groups		= new ArrayList<String>();
	/** The right list's rows: the neighborhoods of the district chosen on the left. */
	private LinkedList<String>					childs		= new LinkedList<String>();
	/** Neighborhoods by district index; an empty entry makes the district selectable itself. */
	private SparseArray<LinkedList<String>>		mDatas		= new SparseArray<LinkedList<String>>();
	private int									mGroupPos;
	private OnSelectListener					mOnSelectListener;

	public ViewL(Context context) {
		super(context);
		init(context);
	}

	public ViewL(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.shop_filter_start, this, true);
		mGroupList = (ListView) findViewById(R.id.mSortList);
		mChildList = (ListView) findViewById(R.id.mSortSubList);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mGroupAdapter = new TextAdapter(context, groups, R.drawable.item_tab_s, R.drawable.item_tab_ps);
		mGroupAdapter.setType(TextAdapter.TYPE_PARENT);
		mGroupList.setAdapter(mGroupAdapter);
		mGroupAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mGroupPos = position;
				LinkedList<String> sub = childrenOf(position);
				if (sub.size() == 0) {
					childs.clear();
					mChildAdapter.setSelectedPosition(-1);
					choose(position, -1, groups.get(position));
				} else {
					childs.clear();
					childs.addAll(sub);
					// The right list marks a neighborhood only under the district already chosen.
					boolean current = mSign != null && mSign.mParentIndex == position;
					mChildAdapter.setSelectedPosition(current ? mSign.mChildIndex : -1);
					mChildList.setSelection(0);
				}
			}
		});
		mChildAdapter = new TextAdapter(context, childs, R.color.mTabViewSelected, R.drawable.item_tab_cs);
		mChildList.setAdapter(mChildAdapter);
		mChildAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				choose(mGroupPos, position, childs.get(position));
			}
		});
	}

	private LinkedList<String> childrenOf(int group) {
		LinkedList<String> sub = mDatas.get(group);
		return sub == null ? new LinkedList<String>() : sub;
	}

	private void choose(int group, int child, String title) {
		mSign.mParentIndex = group;
		mSign.mChildIndex = child;
		saveTag(title);
		if (mOnSelectListener != null) {
			mOnSelectListener.getValue(mSign);
		}
	}

	/**
	 * Creates the Sign on the first call, titled by the area passed in (may be null). Later calls
	 * keep the existing Sign.
	 */
	public void buildSign(String title) {
		if (mSign == null) {
			mSign = new Sign();
			mSign.mPopIndex = 0;
			mSign.mTitle = title;
		}
	}

	/**
	 * Fills both levels from the server's district list; null counts as empty. The rows are shown
	 * on the next show(Sign).
	 */
	public void buildList(ArrayList<ShopAreaEntity> areas) {
		groups.clear();
		mDatas.clear();
		if (areas == null) {
			return;
		}
		for (int i = 0; i < areas.size(); i++) {
			ShopAreaEntity area = areas.get(i);
			groups.add(area.district_name);
			LinkedList<String> sub = new LinkedList<String>();
			if (area.neighborhoods != null) {
				sub.addAll(area.neighborhoods);
			}
			mDatas.put(i, sub);
		}
	}

	/**
	 * Points the Sign at the district or neighborhood named mTitle. Districts are matched first;
	 * no match leaves the Sign unchanged.
	 */
	public void initIndex(String mTitle) {
		if (mSign == null || TextUtils.isEmpty(mTitle)) {
			return;
		}
		for (int i = 0; i < groups.size(); i++) {
			if (TextUtils.equals(mTitle, groups.get(i))) {
				mSign.mParentIndex = i;
				mSign.mChildIndex = -1;
				mSign.mTitle = mTitle;
				return;
			}
		}
		for (int i = 0; i < groups.size(); i++) {
			LinkedList<String> sub = childrenOf(i);
			for (int j = 0; j < sub.size(); j++) {
				if (TextUtils.equals(mTitle, sub.get(j))) {
					mSign.mParentIndex = i;
					mSign.mChildIndex = j;
					mSign.mTitle = mTitle;
					return;
				}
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

	/**
	 * Marks the Sign's district and neighborhood in both lists.
	 */
	@Override
	public void show(Sign s) {
		if (s == null) {
			return;
		}
		int group = s.mParentIndex >= 0 && s.mParentIndex < groups.size() ? s.mParentIndex : -1;
		mGroupPos = Math.max(group, 0);
		mGroupAdapter.setSelectedPosition(group);
		childs.clear();
		if (group >= 0) {
			childs.addAll(childrenOf(group));
		}
		mChildAdapter.setSelectedPosition(s.mChildIndex >= 0 && s.mChildIndex < childs.size() ? s.mChildIndex : -1);
		if (group >= 0) {
			mGroupList.setSelection(group);
		}
	}

	/**
	 * Browsing a district without choosing leaves the lists on it; closing puts them back on the
	 * current choice.
	 */
	@Override
	public void hide() {
		show(mSign);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
}
