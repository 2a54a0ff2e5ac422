/*
 * Base list fragment that builds a pull-to-refresh list and leaves data loading to subclasses.
 * onCreateView inflates the layout, finds the list and calls the findView, setContentAdapter and
 * sendRequest hooks in a fixed order. showNoneImage shows or hides an empty-state footer.
 * startRefresh starts the first pull once the UI thread is idle.
 */
package com.caltatec.activities;

import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.obrora.list.PullToRefreshView;

public abstract class BasicListFragment extends BasicFragment {
	public MyApp mApp;
	public int mWhich;
	public PullToRefreshView mListView;
	public ImageView mBackToTopView;
	protected TextView mEmptyTxt;
	public View emptyView;
	public RelativeLayout mRootView;
	public int emptyDrawableId;
	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mApp is set before the layout and hooks run, so subclasses can use it in findView.
		initBaseData();
		mRootView = getLayout(inflater);
		
		// The layout from getLayout must contain R.id.mList; the list is found before findView
		// runs.
		mListView = (PullToRefreshView) mRootView.findViewById(R.id.mList);
		
		findView();
		
		emptyView =(RelativeLayout) inflater.inflate(R.layout.empty_foot, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mEmptyTxt = (TextView) emptyView.findViewById(R.id.mEmptyTxt);
		// The footer starts hidden, so this call changes nothing.
		showNoneImage(false, -1,0);
		
		setContentAdapter();
		
		mListView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				// Pull events are handed to the subclass with the direction value the list
				// reports.
				sendRequest(which);
			}
		});
		
		return mRootView;
	}
	
	public abstract void findView();
	
	public abstract void sendRequest(int which);
	
	public abstract void setContentAdapter();
	
	public void initBaseData() {
		mApp = ((MyApp)getActivity().getApplication());
	}
	
	/**
	 * mDes is a string resource id; -1 means none and nothing is shown. The text is centred
	 * roughly by margin: list height 800 and mHeadH 100 give a top margin of 300.
	 */
	protected void showNoneImage(boolean isShow, int mDes,int mHeadH) {
		if (isShow) {
			if (emptyView.getVisibility() == View.GONE) {
				if (mDes != -1) {
					emptyView.setVisibility(View.VISIBLE);
					Trace.i("Basic", "mListView.getHeight(): "  + mListView.getHeight());
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mEmptyTxt.getLayoutParams();
					p.topMargin = mListView.getHeight()/2 - mHeadH;
					mEmptyTxt.setLayoutParams(p);
					mEmptyTxt.setText(mDes);
					  // Any existing footer is removed first so the list holds only the empty
					  // view.
					  mListView.removeFooterView();
					  mListView.addFooterView(emptyView, null, false);
				}
			}
		} else { 
			// Hiding removes the footer only if it is currently shown.
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
				mListView.removeFooterView(emptyView);
			}
		}
	}
	
	protected abstract boolean isEmpty();
	
	protected  RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout)inflater.inflate(R.layout.commonlist, null);
	}
	
	public void startRefresh() {
		// Returning false removes the handler after one run, so the refresh starts once, when the
		// queue first goes idle after layout.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				mListView.initRefresh(0);
				
				return false;
			}
		});
	}
}
