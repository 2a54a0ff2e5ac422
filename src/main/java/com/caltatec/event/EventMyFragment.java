/*
 * Shows the user's published events, fetched from the server one page at a time. sendRequest sets
 * the mode (0 refresh, 1 next page) and adjusts curPage before each request; a failed next-page
 * request rolls curPage back. The callback appends rows to the shared mList, shows a "has more"
 * footer when needed, and swaps in a clickable empty-state footer whenever the list is empty. The
 * first load starts in onStart, once per fragment instance.
 */
package com.caltatec.event;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.EventBack;
import com.entity.EventEntity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.event.adapter.EventMyAdapter;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

public class EventMyFragment extends BasicListFragment{
	
	private EventMyAdapter mAdapter;
	private ArrayList<EventEntity> mList = new ArrayList<EventEntity>();
	private int curPage = 1, isNew = -1;
	protected TextView mEmptyTxt;
    public static final String TAG = "EventMy";

    @Override
	public void findView() {}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	
    	// Inflated with no parent and kept hidden; showNoneImage attaches it as a list footer only
    	// while the list is empty.
    	emptyView = (RelativeLayout) inflater.inflate(R.layout.empty_foot_link, null);
		emptyView.setClickable(false);
		emptyView.setVisibility(View.GONE);
        mEmptyTxt = (TextView) emptyView.findViewById(R.id.text_content);
        mEmptyTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty-state link opens the event publishing page in the web screen.
				ScreenManager.showWeb(getActivity(), "http://mapi.example/event/show_publish_type",null , false);
			}
		});
    	return view;
    }

	@Override
	public void onStart() {
    	// isNew is -1 only before the first onStart, so later starts, such as returning to this
    	// page, do not reload.
    	if (isNew == -1) {
			isNew = 0;
			// 本页加载数据
			startRefresh();
		}
    	super.onStart();
    }
	
	@Override
	public void setContentAdapter() {
		// The adapter is built over mList itself, so clear/addAll followed by notifyDataSetChanged
		// updates the rows. The cast requires the host activity to be Event.
		mAdapter = new EventMyAdapter((Event)getActivity(), mList);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(null);
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				mListView.getLastPageData();
			}
		});
	}
	
	@Override
	public void sendRequest(int which) {
		mWhich = which;
		// Any value other than 0 or 1 leaves curPage alone and re-requests the current page.
		switch (mWhich) {
		case 0:
			curPage = 1;
			break;
		case 1:
			// Example: curPage 3 becomes 4 here; if the request then fails, it goes back to 3 so
			// the next attempt asks for page 4 again.
			curPage++;
			break;
		}
		
		getMyEvents();
	}
	
	public void getMyEvents() {
		Request request = new Request();
		request.addPostParam("page", curPage);
		request.setUrl("http://mapi.example/event/my_publish");
		Trace.i(TAG, "request.getUrl(): "+request.getUrl());
		request.setCallback(new JsonCallback<EventBack>() {

			@Override
			public void callback(EventBack mBack) {
				Trace.i("JsonCallback", "mBack: " + mBack);
				if (mBack != null) {
					Trace.i("JsonCallback", "mBack.ok: " + mBack.ok);
				}
				// Only ok values 1 or 2 count as success; null or any other value is treated as
				// failure.
				if ((mBack != null && mBack.ok == 1) || (mBack != null && mBack.ok == 2)) {
					switch (mWhich) {
					case 0:
						// A refresh empties the list before appending, so stale rows disappear
						// even when the new page is empty.
						mList.clear();
						mAdapter.notifyDataSetChanged();
						break;
					}
					if (mBack.list != null && mBack.list.size() > 0) {
						mList.addAll(mBack.list);

						// The footer is always removed and re-added only when has_more is 1, so it
						// reflects the latest page.
						mListView.removeFooterView();
						if (mBack.has_more == 1) {
							mListView.addFooterView();
						}
						mAdapter.notifyDataSetChanged();
					}
				} else if (mWhich == 1) {
					curPage--;
				}
				mListView.onRefreshComplete(mWhich);
				// Runs after every response, success or not, so the empty state tracks mList.
				showNoneImage(isEmpty(), R.string.mEventMyEmpty, 0);
			}

			@Override
			public void onHasAnyException(Throwable result) {
				super.onHasAnyException(result);
				if (mWhich == 1) {
					curPage--;
				}
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(EventBack.class));
		request.execute(getActivity());
	}
	
	@Override
	protected boolean isEmpty() {
		return mList.size() == 0;
	}
	
	@Override
	protected void showNoneImage(boolean isShow, int mDes, int mHeadH) {
		if(isShow) {
			// The view is only added while hidden, so repeated empty responses do not add it
			// twice; mDes -1 suppresses it.
			if(emptyView.getVisibility() == View.GONE && mDes != -1) {
				emptyView.setVisibility(View.VISIBLE);
				Trace.i(TAG, "mListView.getHeight(): "+mListView.getHeight());
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEmptyTxt.getLayoutParams();
				// Centres the text vertically below the header: a list 800 px high with mHeadH 0
				// gives a 400 px top margin.
				p.topMargin = mListView.getHeight()/2-mHeadH;
				mEmptyTxt.setLayoutParams(p);
				mEmptyTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				mEmptyTxt.setText("发起一个活动>");
				mEmptyTxt.setTextColor(Color.BLUE);
				
				mListView.removeFooterView();
            	// Added as a non-selectable footer in place of the paging footer.
            	mListView.addFooterView(emptyView, null, false);
			}
		}else {
			if(emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
				mListView.removeFooterView(emptyView);
			}
		}
	}
}
