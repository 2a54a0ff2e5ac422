/*
 * Shows a single-column list of shop sort options supplied by the caller and maps between their
 * display values and keys. buildSign creates the Sign with pop index 2 and the caller's title, and
 * buildList fills the visible titles from each entry's sort_value. A click stores the position and
 * title in the Sign and passes it to the listener; this view loads nothing itself, and its click
 * handler depends on buildSign having run.
 */
package com.obrora.filter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.entity.HotShopOrderEntity;
import com.entity.Sign;
import com.caltatec.R;
import com.dalvelix.OnSelectListener;

import java.util.ArrayList;

public class ViewR extends LinearLayout implements ViewBaseAction {
	public Sign	mSign;
	private	Context							mCon;
	private	ListView						mOrderList;
	private	TextAdapter						mOrderAdapter;
	private ArrayList<String>				groups				=new ArrayList<String>();
	private OnSelectListener				mOnSelectListener;
	private	int								tEaraPosition		=0;
	ArrayList<HotShopOrderEntity> mSorts;
	
	public ViewR(Context context) {
		super(context);
		init(context);
	}
	public ViewR(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mCon = context;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shop_filter_end, this, true);
		mOrderList = (ListView) findViewById(R.id.listView);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mOrderAdapter = new TextAdapter(context, groups, R.color.mTabViewSelected,R.drawable.item_tab_ps);
		mOrderAdapter.setType(1);
		mOrderAdapter.setTextSize(17.0F);
		mOrderAdapter.setSelectedPositionNoNotify(tEaraPosition);
		mOrderList.setAdapter(mOrderAdapter);
		mOrderAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mSign.mParentIndex=position;
				saveTag(groups.get(position));
				if(mOnSelectListener!=null){
					mOnSelectListener.getValue(mSign);
				}
			}
		});
	}
	
	public void saveTag(String mTitle){
		mSign.mTitle=mTitle;
	}
	public void buildSign(String title) {
		// An existing Sign is kept, so a later call with a different title leaves the current
		// title and selection unchanged.
		if(mSign==null){
			mSign=new Sign();
			mSign.mPopIndex=2;
			mSign.mTitle=title;
		}
	}
	
	public String getTitle(){
		return mSign.mTitle;
	}
	@Override
	public void hide() {
	}
	@Override
	public Sign getSign() {
		return mSign;
	}
	
    public void setDefaultSelect() {
        mOrderList.setSelection(tEaraPosition);
    }
    public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
	public void buildList(ArrayList<HotShopOrderEntity> mSorts) {
		this.mSorts=mSorts;
		groups.clear();
		for (int i = 0; i < mSorts.size(); i++) {
			groups.add(mSorts.get(i).sort_value);
		}
	}
	
	@Override
	public void show(Sign s) {
		if (groups.size() > 0&&s.mParentIndex<groups.size()) {
			mOrderAdapter.setSelectedPosition(s.mParentIndex);
			mOrderAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Returns the sort_key of the first entry whose sort_value equals mOrder, otherwise "1";
	 * mSorts must have been set by buildList first.
	 */
	public String getValue(String mOrder) {
		for (int i = 0; i < mSorts.size(); i++) {
			if(TextUtils.equals(mSorts.get(i).sort_value,mOrder)){
				return mSorts.get(i).sort_key;
			}
		}
		return String.valueOf("1");
	}
	/**
	 * Returns -1 when no title matches, so callers must check the result before using it as a
	 * position.
	 */
	public int getIndex(String mTitle) {
		for (int i = 0; i < groups.size(); i++) {
			String mArea=groups.get(i);
			if(TextUtils.equals(mTitle,mArea)){
				return i;
			}
		}
		return -1;
	}
	/**
	 * On the first match, points the Sign at that group with child index 0 and its title; with no
	 * match the Sign is left untouched.
	 */
	public void initIndex(String mTitle) {
		for (int i = 0; i < groups.size(); i++) {
			String mArea=groups.get(i);
			if(TextUtils.equals(mTitle,mArea)){
				mSign.mParentIndex=i;
				mSign.mChildIndex=0;
				mSign.mTitle=mTitle;
				break;
			}
		}
	}
}
