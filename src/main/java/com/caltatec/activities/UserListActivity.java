/*
 * Base activity for user lists with pull-to-refresh, built on AbstractActivity. onCreate calls
 * init. init sets the subclass layout, lets the subclass find its views, builds a hidden
 * empty-state footer and wires pulls to sendRequest. It then triggers one refresh once the UI
 * thread goes idle. Back sets RESULT_OK and finishes.
 */
package com.caltatec.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.obrora.list.PullToRefreshView;

public abstract class UserListActivity extends AbstractActivity {
	public PullToRefreshView mListView;
	public TextView mEmptyTxt;
	public View emptyView;
	public LinearLayout mFollowLayout;
	public int emptyDrawableId;
	@Override
	public void onCreate(Bundle bundle) {		
		super.onCreate(bundle);	
		init();
	}
	
	/**
	 * Subclasses return their layout id here; init passes it to setContentView.
	 */
	protected int getLayout() {
		return 0;	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (MyApp.isKickOut) {
			MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, this);
		}
	}
	
	public void init() {
		ActPools.setActiveContext(this.toString(), this);
		setContentView(getLayout());
		// findView runs before mListView is assigned below, so subclasses cannot use it there.
		findView();
		emptyView =LayoutInflater.from(this).inflate(R.layout.empty_foot, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
		mEmptyTxt = (TextView) emptyView.findViewById(R.id.mEmptyTxt);
		// mListView is still null here, but the footer is hidden so this call never reaches it.
		showNoneImage(false, "",0);
		mListView = (PullToRefreshView)findViewById(R.id.mList);
		setContentAdapter();
		mListView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				sendRequest(which);
			}
		});
		
		// Runs once, when the queue is first idle, so the first load starts after the list is laid
		// out.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				mListView.initRefresh(0);
				
				return false;
			}
		});
	}
	
	/**
	 * Takes the message as text, and sets it on every show call, even when the footer is already
	 * visible. List height 600 with mHeadH 50 gives a top margin of 250.
	 */
	protected void showNoneImage(boolean isShow, String mDes, int mHeadH) {
		if (isShow) {
			if (emptyView.getVisibility() == View.GONE) {
				emptyView.setVisibility(View.VISIBLE);
				Trace.i("", "mListView.getHeight(): "  + mListView.getHeight());
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mEmptyTxt.getLayoutParams();
				p.topMargin = mListView.getHeight()/2 - mHeadH;
				mEmptyTxt.setLayoutParams(p);
				
				mListView.removeFooterView();
				mListView.addFooterView(emptyView, null, false);
			}
			mEmptyTxt.setText(mDes);
		} else { 
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
				mListView.removeFooterView(emptyView);
			}
		}
	}
	
	protected abstract void sendRequest(int which);
	
	protected abstract boolean isEmpty();
	
	public abstract void findView();
	
	public abstract void headRefresh();
	
	public abstract void setContentAdapter();
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        ActPools.resetActiveContext(this.toString());
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before finishing so a caller using startActivityForResult receives
			// RESULT_OK. The key is still passed to the superclass afterwards.
			setResult(Activity.RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
