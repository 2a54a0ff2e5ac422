/*
 * Shows two paged lists of visits. ComeInType lists people who visited this user, and GoToType
 * lists people this user visited; the mComeIn and mGoTo buttons switch between them. sendRequest
 * starts a request for page 1 on a refresh, or for the next page on a load-more, using whichever
 * tab is current. Each callback throws away its result if the tab has changed since the request.
 * Otherwise it adds the users to that tab's list, copies the whole list into mShowList, which
 * VisitAdapter displays, and backs the list up through UtilVisit. When the user switches tabs, a
 * cached list is loaded through VisitCacheGet and loadFromLocal if one exists; otherwise a network
 * refresh starts.
 */
package com.caltatec.visit;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.entity.UserType;
import com.entity.VisitBack;
import com.entity.VisitEntity;
import com.entity.VisitUserListEntity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.UserListActivity;
import com.caltatec.visit.factory.UtilVisit;
import com.caltatec.visit.factory.VisitCacheGet;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.PixelDpHelper;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

/**
 * 显示来访
 * 
 */
public class Visit extends UserListActivity implements View.OnClickListener {

	public static final String TAG = "Visit";

	/**
	 * Tab codes. VisitAdapter also compares against GoToType to choose the wording of each row.
	 */
	public static final int	   GoToType	   = 1;
	public static final int	   ComeInType  = 2;

	/**
	 * The current tab. Network callbacks compare it with their own tab so that a late response
	 * cannot fill the wrong list.
	 */
	public int				   mNowType    = ComeInType;

	private Button			   mBackBtn, mComeIn, mGoTo, mWantShow;

	private LayoutInflater	   mInflater;

	private View			   mHead;

	private VisitAdapter	   mAdapter;

	/**
	 * The only list the adapter sees. showUsers empties it and refills it from one tab's list each
	 * time it runs.
	 */
	private ArrayList<VisitEntity> mShowList   = new ArrayList<VisitEntity>();

	/**
	 * Users gathered across all loaded pages of the ComeInType tab.
	 */
	private ArrayList<VisitEntity> mComingList = new ArrayList<VisitEntity>();

	/**
	 * Users gathered across all loaded pages of the GoToType tab.
	 */
	private ArrayList<VisitEntity> mGoingList  = new ArrayList<VisitEntity>();

	public UserType			   mComingType;

	public UserType			   mGoingType;

	/**
	 * A cached snapshot that loadFromLocal reads. While it is null, loadFromLocal does nothing.
	 */
	public VisitUserListEntity	   mEntity;

	/**
	 * One page counter serves both tabs. A refresh resets it to 1, and loadFromLocal overwrites it
	 * with the page stored in the cache.
	 */
	private int				   mPage       = 1;

	/**
	 * The refresh kind of the latest sendRequest call: 0 means refresh and 1 means load more.
	 * bornComingList and bornGoingList read it to decide whether to clear the lists first.
	 */
	private int				   mWhich;

	@Override
	protected void sendRequest(int which) {
		mWhich = which;
		switch (which) {
		case 0:
			mPage = 1;
			if (mNowType == ComeInType) {
				getComeInList();
			}
			else if (mNowType == GoToType) {
				getHadSeenList();
			}
			break;
		case 1:
			// The counter is incremented before the request is sent, and restorePage rolls it back
			// if the request fails. For example, page 3 becomes 4, the request fails, and the
			// counter returns to 3.
			++mPage;
			if (mNowType == ComeInType) {
				getComeInList();
			}
			else if (mNowType == GoToType) {
				getHadSeenList();
			}
			break;
		}
	}

	/**
	 * The rollback happens only for a load-more on the same tab when mPage still equals the page
	 * that was requested. A refresh or a later load-more made in the meantime therefore keeps its
	 * own page number. For example, a failed request for page 4 after a refresh has reset mPage to
	 * 1 leaves mPage at 1.
	 */
	private void restorePage(int type, int which, int page) {
		if (mNowType == type && which == 1 && mPage == page) {
			mPage = page - 1;
		}
	}

	private void getComeInList() {
		// which and page are captured when the request is sent, because mWhich and mPage can
		// change before the response arrives.
		final int which = mWhich;
		final int page = mPage;
		Request request = new Request();
		request.setUrl("http://mapi.sample.example/home/visit");
		Trace.i(TAG, "mPage: " + mPage);
		request.addUrlParam("page", mPage);
		request.setHttpType("GET");
		request.setCallback(new JsonCallback<VisitBack>() {
			@Override
			public void callback(VisitBack mBack) {
				// 是否现在的请求还是之前请求
				if (mNowType != ComeInType) {
					// The refresh is still completed so that the pull indicator stops even though
					// the response is ignored.
					mListView.onRefreshComplete(mWhich);
					return;
				}
				// Anything other than a non-null reply with ok == 1 counts as a failure and rolls
				// the page back.
				if (mBack != null && mBack.ok == 1) {
					bornComingList(mBack);
				}
				else {
					restorePage(ComeInType, which, page);
				}
				mListView.onRefreshComplete(mWhich);
			}

			@Override
			public void onHasAnyException(Throwable result) {
				super.onHasAnyException(result);
				restorePage(ComeInType, which, page);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(VisitBack.class));
		request.execute(this);
	}

	protected void bornComingList(VisitBack mBack) {
		// A refresh empties the lists before the first page is added. It also stores top_user_url
		// as the tag of mWantShow, which onClick opens. An empty URL leaves any earlier tag in
		// place.
		switch (mWhich) {
		case 0:
			if (!TextUtils.isEmpty(mBack.top_user_url)) {
				mWantShow.setTag(mBack.top_user_url);
			}
			mComingList.clear();
			mShowList.clear();
			break;
		}
		mComingType = new UserType();
		mComingType.has_more = mBack.has_more;
		// Storing the page lets a later cache restore continue paging from the same page.
		mComingType.mPage = mPage;
		showUsers(ComeInType, mComingType, mBack.list);// comingList
		// The backup runs after showUsers, so the cache holds the merged list and not only the
		// newest page.
		UtilVisit.getInstance(this).backupVisitList(mComingType, mComingList, UtilVisit.mComeInName);
	}

	private void getHadSeenList() {
		final int which = mWhich;
		final int page = mPage;
		Request request = new Request();
		request.addUrlParam("page", mPage);
		Trace.i(TAG, "mPage: " + mPage);
		request.setUrl("http://mapi.sample.example/home/visit_out");
		request.setHttpType("GET");
		request.setCallback(new JsonCallback<VisitBack>() {
			@Override
			public void callback(VisitBack mBack) {
				// 是否现在的请求还是之前请求
				if (mNowType != GoToType) {
					// Same rule as the ComeInType callback: a stale response only stops the pull
					// indicator.
					mListView.onRefreshComplete(mWhich);
					return;
				}
				if (mBack != null && mBack.ok == 1) {
					bornGoingList(mBack);
				}
				else {
					restorePage(GoToType, which, page);
				}
				mListView.onRefreshComplete(mWhich);
			}

			@Override
			public void onHasAnyException(Throwable result) {
				super.onHasAnyException(result);
				restorePage(GoToType, which, page);
				mListView.onRefreshComplete(mWhich);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(VisitBack.class));
		request.execute(this);
	}

	protected void bornGoingList(VisitBack mBack) {
		// A refresh clears the GoToType list; a load-more appends to it.
		switch (mWhich) {
		case 0:
			mGoingList.clear();
			mShowList.clear();
			break;
		}
		mGoingType = new UserType();
		mGoingType.has_more = mBack.has_more;
		mGoingType.mPage = mPage;
		showUsers(GoToType, mGoingType, mBack.list);
		UtilVisit.getInstance(this).backupVisitList(mGoingType, mGoingList, UtilVisit.mGoToName);
	}

	/**
	 * The footer is removed and added again only when has_more == 1, so the last page shows no
	 * load-more footer. For example, 20 loaded users plus 10 more with has_more 0 gives 30 rows
	 * and no footer. If mUsers is null, the display is still rebuilt from the existing list.
	 */
	public void showUsers(int mType, UserType mUserType, ArrayList<VisitEntity> mUsers) {
		switch (mType) {
		case GoToType:
			mListView.removeFooterView();
			if (mUserType.has_more == 1) {
				mListView.addFooterView();
			}
			if (mUsers != null) {
				mGoingList.addAll(mUsers);
			}
			mShowList.clear();
			mShowList.addAll(mGoingList);
			mAdapter.notifyDataSetChanged();
			// isEmpty checks mShowList, so the empty hint shows whenever the rebuilt list has no
			// rows.
			showNoneImage(isEmpty(), "您还未看过任何人", PixelDpHelper.dip2px(this, 65.0F));
			break;
		case ComeInType:
			mListView.removeFooterView();
			if (mUserType.has_more == 1) {
				mListView.addFooterView();
			}
			if (mUsers != null) {
				mComingList.addAll(mUsers);
			}
			mShowList.clear();
			mShowList.addAll(mComingList);
			mAdapter.notifyDataSetChanged();
			showNoneImage(isEmpty(), "您还未有任何来访者", PixelDpHelper.dip2px(this, 65.0F));
			break;
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.visit;
	}

	@Override
	public void findView() {
		mBackBtn = (Button) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(this);

		mComeIn = (Button) findViewById(R.id.mComeIn);
		mComeIn.setText(getString(R.string.mComeInStr));
		mComeIn.setBackgroundResource(R.drawable.activity_29_v1_2x);
		mComeIn.setOnClickListener(this);

		mGoTo = (Button) findViewById(R.id.mGoTo);
		mGoTo.setText(getString(R.string.mGoTo));
		mGoTo.setBackgroundResource(R.drawable.activity_30_v1_2x);
		mGoTo.setOnClickListener(this);

		mInflater = LayoutInflater.from(Visit.this);
		// The header is inflated with no parent and is added to the list in setContentAdapter.
		// mWantShow lives inside this header.
		mHead = mInflater.inflate(R.layout.head_scroll, null);
		mWantShow = (Button) mHead.findViewById(R.id.mWantShow);
		mWantShow.setOnClickListener(this);
	}

	@Override
	public void headRefresh() {
	}

	@Override
	public void setContentAdapter() {
		mAdapter = new VisitAdapter(Visit.this, mShowList);
		// The header is added before setAdapter, which older Android versions require.
		mListView.addHeaderView(mHead);
		mListView.setAdapter(mAdapter);
		// A transparent selector hides the default highlight when a row is pressed.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!ClickHelper.isFastDoubleClick()) {
					// Positions include header rows, so the header count is subtracted to get an
					// index into mShowList. The bounds check ignores taps on the header and
					// footer.
					int pos = position - mListView.getHeaderViewsCount();
					if (mShowList.size() > pos && pos >= 0) {
						ScreenManager.showWeb(Visit.this, "http://mapi.sample.example/home/index?uid=" + mShowList.get(pos).uid, null, false);
					}
				}
			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the end of the list asks the list view to load the next page.
				mListView.getLastPageData();
			}
		});
	}

	/** 
	 * 初次进入此activity和重新进入缓存存在以及缓存不存在的时候的数据处理
	 */
	public void getUsers(int mType, boolean showNet) {
		switch (mType) {
		case GoToType:
			// 有缓存数据且不是第一次请求，则先加载本地缓存
			if (!showNet && UtilVisit.isExisted(UtilVisit.mGoToName)) {
				new VisitCacheGet(Visit.this).execute(GoToType);
			}
			else {
				// A network load scrolls to the top and starts a refresh of kind 0, which brings
				// in page 1.
				mListView.setSelection(0);
				mListView.initRefresh(0);
			}
			break;
		case ComeInType:
			if (!showNet && UtilVisit.isExisted(UtilVisit.mComeInName)) {
				new VisitCacheGet(Visit.this).execute(ComeInType);
			}
			else {
				mListView.setSelection(0);
				mListView.initRefresh(0);
			}
			break;
		}
	}

	public void loadFromLocal(int mType) {
		// With no cached entity, the list and page counter are left as they are.
		if (mEntity != null) {
			mListView.removeFooterView();
			switch (mType) {
			case GoToType:
				mGoingList.clear();
				mShowList.clear();
				mGoingType = new UserType();
				mGoingType.has_more = mEntity.getHas_more();
				// The cached page number is restored so that load-more continues after the cached
				// pages.
				mPage = mEntity.getmPage();
				showUsers(mType, mGoingType, mEntity.getmUserList());
				break;
			case ComeInType:
				mComingList.clear();
				mShowList.clear();
				mComingType = new UserType();
				mComingType.has_more = mEntity.getHas_more();
				mPage = mEntity.getmPage();
				showUsers(mType, mComingType, mEntity.getmUserList());
				break;
			}
			mListView.setSelection(0);
		}
	}

	@Override
	public void onClick(View v) {
		if (!ClickHelper.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.mBackBtn:
				finish();
				break;
			case R.id.mWantShow:
				if (null != v.getTag()) {
					ScreenManager.showWeb(Visit.this, v.getTag().toString(), null, false);
				}
				break;
			case R.id.mComeIn:
				// Tapping the tab that is already selected forces a network refresh. Tapping the
				// other tab switches to it and prefers the cache. The background swap below then
				// marks the selected tab.
				if (mNowType == ComeInType) {
					getUsers(mNowType, true);
				}
				else {
					mNowType = ComeInType;
					getUsers(mNowType, false);
				}
				mComeIn.setBackgroundResource(R.drawable.activity_29_v1_2x);
				mGoTo.setBackgroundResource(R.drawable.activity_30_v1_2x);
				break;
			case R.id.mGoTo:
				if (mNowType == GoToType) {
					getUsers(mNowType, true);
				}
				else {
					mNowType = GoToType;
					getUsers(mNowType, false);
				}
				mComeIn.setBackgroundResource(R.drawable.activity_27_v1_2x);
				mGoTo.setBackgroundResource(R.drawable.activity_28_v1_2x);
				break;
			}
		}
	}

	@Override
	protected boolean isEmpty() {
		return (mShowList.size() == 0);
	}
}
