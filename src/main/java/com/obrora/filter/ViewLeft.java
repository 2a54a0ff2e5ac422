/*
 * Shows a two-level filter picker: a left list of groups and a right list holding the entries of
 * the chosen group, both loaded in the background and reported through a shared Sign. buildValue
 * creates the Sign if needed and starts InitTask, whose result buildList turns into group titles
 * and per-group child lists before show restores the Sign's selection. A click on a childless
 * group, or on any child, writes the indices and title into the Sign and passes it to the
 * listener. Clicks read s, so buildValue must run before the user can pick anything.
 */
package com.obrora.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.entity.ParamSort;
import com.entity.Sign;
import com.caltatec.R;
import com.dalvelix.OnSelectListener;
import com.task.ParamInit;

import java.util.ArrayList;
import java.util.LinkedList;

public class ViewLeft extends LinearLayout implements ViewBaseAction {
	public Sign	s;
	private	Context							mContext;
	private	ListView						mSortList;
	private	ListView						mSortSubList;
	private	TextAdapter						mSortAdapter;
	private	TextAdapter						mSortSubAdapter;
	private ArrayList<String>				groups		=new ArrayList<String>();
	private LinkedList<String>				childs		=new LinkedList<String>();
	/**
	 * Child titles keyed by group index; buildList puts one list per group, empty when the group
	 * has no children, so a lookup by an index that buildList filled never returns null.
	 */
	private SparseArray<LinkedList<String>> mDatas		=new SparseArray<LinkedList<String>>();
	public	int								mGroupPos,mChildPos;
	private OnSelectListener				mOnSelectListener;
	private int	mSortPos=0;

	public ViewLeft(Context context) {
		super(context);
		init(context);
	}

	public ViewLeft(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void resetViewStatus(){
		if(mSortAdapter!=null){
			mSortAdapter.setSelectedPosition(0);
		}
	}
	
	private void init(Context context) {
		mContext = context;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pop_sort, this, true);
		mSortList = (ListView) findViewById(R.id.mSortList);
		mSortSubList = (ListView) findViewById(R.id.mSortSubList);
		setBackgroundResource(R.drawable.activity_31_v1_2x);
		mSortAdapter = new TextAdapter(context, groups,R.drawable.item_tab_s,R.drawable.item_tab_ps);
		mSortAdapter.setType(1);
		mSortAdapter.setSelectedPositionNoNotify(mSortPos);
		mSortList.setAdapter(mSortAdapter);
		mSortAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The shared childs list backs the right adapter, so clearing it and refilling it
				// from mDatas swaps what the right column shows; a group without children is
				// itself the final choice.
				childs.clear();
				mGroupPos=position;
				if(mDatas.get(position).size()==0){
					mSortSubAdapter.notifyDataSetChanged();
					saveTag(groups.get(position));
					if(mOnSelectListener!=null){
						mOnSelectListener.getValue(s);
					}
				}else{
					childs.addAll(mDatas.get(position));
					mSortSubAdapter.notifyDataSetChanged();
				}
			}

		});
		mSortSubAdapter = new TextAdapter(context, childs,R.color.mTabViewSelected,R.drawable.item_tab_cs);
		mSortSubList.setAdapter(mSortSubAdapter);
		mSortSubAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mChildPos=position;
				saveTag(childs.get(position));
				if(mOnSelectListener!=null){
					mOnSelectListener.getValue(s);
				}
			}
		});
	}
	

	@Override
	public void hide() {

	}
    public void buildValue() {
    	if(s==null){
			s=new Sign();
			s.mPopIndex=0;
			s.mTitle=mContext.getResources().getString(R.string.mAllSort);
		}
    	new InitTask(mContext).execute();
    }
	@Override
	public void show(Sign mSign) {
        // mDatas must already hold mParentIndex, which is true only after buildList has run for at
        // least that many groups; before that get returns null and addAll fails.
        mSortAdapter.setSelectedPosition(mSign.mParentIndex);
        childs.clear();
        childs.addAll(mDatas.get(mSign.mParentIndex));
		mSortSubAdapter.notifyDataSetChanged();
		mSortSubAdapter.setSelectedPosition(mSign.mChildIndex);
	}
	@Override
	public Sign getSign() {
		return s;
	}
	
	public void saveTag(String mTitle){
		s.mParentIndex=mGroupPos;
		s.mChildIndex=mChildPos;
		s.mTitle=mTitle;
	}
	
	public String getTitle(){
		return s.mTitle;
	}

	class InitTask extends AsyncTask<Void, Void, ArrayList<ParamSort>> {
		Context	mCon;
		public InitTask(Context context) {
			super();
			this.mCon=context;
		}

		@Override
		protected ArrayList<ParamSort> doInBackground(Void... arg0) {
			return ParamInit.getFilter(mCon);
		}

		@Override
		protected void onPostExecute(ArrayList<ParamSort> result) {
			buildList(result);
			show(s);
		}

	}

	/**
	 * Example: two entries, the first with three children and the second with child_lib null, give
	 * two group titles and mDatas {0: three titles, 1: empty}, so clicking the second group
	 * selects it directly. mDatas is not cleared, only overwritten index by index.
	 */
	public void buildList(ArrayList<ParamSort> mSorts) {
		groups.clear();
		for (int i = 0; i < mSorts.size(); i++) {
			groups.add(mSorts.get(i).desc);
			LinkedList<String> tItem = new LinkedList<String>();
			if (mSorts.get(i).child_lib != null) {
				for (int j = 0; j < mSorts.get(i).child_lib.size(); j++) {
					tItem.add(mSorts.get(i).child_lib.get(j).desc);
				}
			}
			mDatas.put(i, tItem);
		}
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}


}
