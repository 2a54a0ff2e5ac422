/*
 * Shows the events the user joined, paged the same way as the published list: mode 0 refreshes,
 * mode 1 loads the next page, and a failed next-page request rolls curPage back. This fragment
 * does not load in onStart; FragmentEvent starts its first refresh when the page is first
 * selected. Tapping a row opens Chat, passing the event through the static MyApp.mListEntity
 * rather than the intent. A refresh also keeps the response's title_config in mTitle.
 */
package com.caltatec.event;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;

import com.entity.DateTitle;
import com.entity.EventBack;
import com.entity.EventEntity;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.ChatListEntity;
import com.caltatec.event.adapter.EventTAdapter;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

public class EventTAFragment extends BasicListFragment{
	
	private EventTAdapter mAdapter;
	private ArrayList<EventEntity> mList = new ArrayList<EventEntity>();
	private int curPage = 1;
	public DateTitle mTitle;

	@Override
	public void findView() {}
	
    public static final String TAG = "EventTA";
	
	@Override
	public void setContentAdapter() {
		mAdapter = new EventTAdapter((Event)getActivity(), mList);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int mPos, long arg3) {
				// Ignores rapid repeat taps so Chat is not opened twice.
				if(!ClickHelper.isFastDoubleClick()) {
					Intent intent = new Intent(getActivity(), Chat.class);
					// A new entity is stored on the shared static field each time, replacing any
					// previous one before Chat starts.
					MyApp.mListEntity = new ChatListEntity();
					// Subtracts one from the click position, so position 1 maps to mList index 0.
					EventEntity e = mList.get(mPos - 1);
					MyApp.mListEntity.event_id = e.event_id;
					// Both the publisher and the chat partner are set to the event owner's uid.
					MyApp.mListEntity.publish_uid = e.uid;
					MyApp.mListEntity.chat_uid = e.uid;
					MyApp.mListEntity.is_jump_home_me = 1;
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}
		});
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
		switch (mWhich) {
		case 0:
			curPage = 1;
			break;
		case 1:
			curPage++;
			break;
		}
		
		getTaEventList();
	}
	
	public void getTaEventList() {
		Request request = new Request();
		request.addPostParam("page", curPage);
		request.setUrl("http://mapi.example/event/my_join");
		Trace.i(TAG, request.getUrl());
		request.setCallback(new JsonCallback<EventBack>() {

			@Override
			public void callback(EventBack mBack) {
				// Only a non-empty list is applied, so a refresh that returns no rows leaves the
				// old rows and mTitle as they were.
				if (mBack.list != null && mBack.list.size() > 0) {
					switch (mWhich) {
					case 0:
						mList.clear();
						// mTitle is replaced only on refresh, not on next-page loads.
						mTitle = mBack.title_config;
						break;
					}
					mList.addAll(mBack.list);
					
					// Removed each time and re-added only when the server reports more pages.
					mListView.removeFooterView();
					if (mBack.has_more == 1) {
						mListView.addFooterView();
					}
					mAdapter.notifyDataSetChanged();
				}
				mListView.onRefreshComplete(mWhich);
				// Checked after every response so the empty state follows mList.
				showNoneImage(isEmpty(), R.string.mEventTaEmpty, 0);
			}

			@Override
			public void onHasAnyException(Throwable result) {
				super.onHasAnyException(result);
				// Undoes the page increment from sendRequest so the same page is retried next
				// time.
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
}
