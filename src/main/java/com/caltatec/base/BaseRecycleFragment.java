/*
 * Base fragment that shows a vertical list with pull-to-refresh at the top and automatic page
 * loading at the bottom, and leaves the actual request to subclasses through sendRequest. Both a
 * pull and scrolling down to the last item go through doSomethingWhenRefresh after recording the
 * mode in mRefreshMode. Responses routed through RecycleCallback read that mode to decide whether
 * to toggle the empty view, then set the footer state and end the header animation. Paging is
 * driven by hasMorePage and guarded by isLoadingMore, so only one footer page request starts at a
 * time. Empty and error views are footer items in the same MultiAdapter.
 */
package com.caltatec.base;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.caltatec.R;
import com.caltatec.base.item.DefaultEmptyItem;
import com.caltatec.base.item.DefaultFooterItem;
import com.caltatec.base.recyclerView.MultiAdapter;
import com.caltatec.base.recyclerView.MultiBaseItem;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.callback.ICallback;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.header.PointProgressHeaderView;

import java.util.ArrayList;

/**
 * T is the response entity type that RecycleCallback passes through.
 */
public abstract class BaseRecycleFragment<T> extends BaseFragment implements IPageAble, View.OnClickListener {

    /**
     * Backing list handed to MultiAdapter; RecycleCallback treats a size of zero as no content.
     */
    protected ArrayList<MultiBaseItem> mContentItems;

    /**
     * Mode of the request last started; it is set before each doSomethingWhenRefresh call in this
     * class and read when that response or error arrives.
     */
    private IUIRefresh.RefreshMode mRefreshMode = IUIRefresh.RefreshMode.HEADER;
    private LinearLayoutManager mLayoutManager;
    protected MultiAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected PtrFrameLayout mPtrFrameLayout;


    /**
     * Set when a footer page request starts and cleared by both callback paths; while true,
     * further page requests are blocked.
     */
    protected boolean isLoadingMore = false;  //正在请求更多

    public void addUIHandler(PtrUIHandler ptrUIHandler) {
        mPtrFrameLayout.addPtrUIHandler(ptrUIHandler);
    }

    private DefaultFooterItem mDefaultFooterItem;

    /**
     * The footer item is created and added once per adapter. Later calls only change its state.
     */
    private void updateFooterView(int state) {
        if (null == mDefaultFooterItem) {
            mDefaultFooterItem = new DefaultFooterItem(this);
            mAdapter.addFooterViewItem(mDefaultFooterItem);
        }
        mDefaultFooterItem.update(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.base_list, container, false);
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycle_vertical);
        mLayoutManager = new LinearLayoutManager(getActivity());

        //设置RecyclerView 布局
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mContentItems = new ArrayList<>();

        mAdapter = new MultiAdapter(mContentItems, getActivity());
        // The new adapter has no footer yet, so the old footer item is dropped and
        // updateFooterView will create and add a fresh one.
        mDefaultFooterItem = null;
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if ((null != mOnScrollListener)) {
                    mOnScrollListener.onScrollStateChanged(recyclerView, newState);
                }

                // Once scrolling stops on the last item and no further pages exist, the footer is
                // switched to its end state.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = mLayoutManager.getItemCount();
                    if ((lastVisibleItem >= totalItemCount - 1) && (!hasMorePage())) {
                        doSomethingWhenScrollEnd();
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if ((null != mOnScrollListener)) {
                    mOnScrollListener.onScrolled(recyclerView, dx, dy);
                }

                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                // Paging starts only when the last item is visible, the user is scrolling down and
                // there is content; for example, with 20 items, position 19 visible and dy 5
                // starts a page load, while dy 0 or -5 does not.
                if ((lastVisibleItem >= totalItemCount - 1) && (dy > 0) && (mAdapter.getContentItemSize() > 0)) {
                    if ((hasMorePage()) && (!isLoadingMore)) {
                        mRefreshMode = IUIRefresh.RefreshMode.FOOTER;
                        isLoadingMore = true;
                        doSomethingWhenRefresh(mRefreshMode);
                    }
                }

            }

        });

        mPtrFrameLayout = (PtrFrameLayout) contentView.findViewById(R.id.fragment_ptr_home_ptr_frame);
        PointProgressHeaderView pointProgressView = new PointProgressHeaderView(getActivity());
        pointProgressView.setLastUpdateTimeKey("time_key");

        mPtrFrameLayout.setHeaderView(pointProgressView);
        mPtrFrameLayout.addPtrUIHandler(pointProgressView);

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when the content is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull-down reloads from the start, so the mode goes back to HEADER before
                // requesting.
                mRefreshMode = IUIRefresh.RefreshMode.HEADER;
                doSomethingWhenRefresh(mRefreshMode);
            }
        });
        return contentView;
    }


    protected void doSomethingWhenScrollEnd() {
        updateFooterView(DefaultFooterItem.STATE_END);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts as soon as the activity exists, through the same header path a
        // pull uses.
        refreshUi(IUIRefresh.RefreshMode.HEADER);
    }

    /**
     * Hook between both triggers and sendRequest; an override can add work before each request.
     */
    public void doSomethingWhenRefresh(IUIRefresh.RefreshMode refreshMode) {
        sendRequest(refreshMode);
    }

    /**
     * Subclasses issue the request here; routing the result through RecycleCallback keeps the
     * footer, header and empty view in sync.
     */
    public abstract void sendRequest(IUIRefresh.RefreshMode refreshMode);

    /**
     * Wraps the caller's ICallback and, after delegating, updates the empty view, footer and
     * header from mRefreshMode and mContentItems.
     */
    public class RecycleCallback implements ICallback<T> {
        private ICallback<T> mCallback;

        public RecycleCallback(ICallback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void callback(T entity) {
            // The wrapped callback runs first, so the size checks below see whatever it changed in
            // mContentItems.
            mCallback.callback(entity);
            // Only a header reload decides emptiness; a footer page load leaves the empty view as
            // it is.
            if (mRefreshMode == IUIRefresh.RefreshMode.HEADER) {
                if (mContentItems.size() == 0) {
                    showEmptyView();
                } else {
                    dismissEmptyView();
                }
            }
            isLoadingMore = false;

            // While more pages exist the footer shows loading, so reaching it keeps paging;
            // otherwise it shows the end marker.
            if (hasMorePage()) {
                updateFooterView(DefaultFooterItem.STATE_LOADING);
            } else {
                updateFooterView(DefaultFooterItem.STATE_END);
            }
            // Ends the header animation; this runs after footer loads as well.
            mPtrFrameLayout.refreshComplete();
        }

        @Override
        public void onHasAnyException(VolleyError e) {
            mCallback.onHasAnyException(e);
            // With nothing listed, the error empty view is used; its listener is this fragment, so
            // tapping it runs onClick and reloads. With items present, only a toast is shown.
            if (mContentItems.size() == 0) {
                showEmptyErrorView();
            } else {
                Trace.showShortToast(R.string.mNetError);
            }
            // On failure, only the current mode's indicator is reset, and isLoadingMore is always
            // cleared. A failed page load leaves the footer in its retry state.
            if (mRefreshMode == IUIRefresh.RefreshMode.HEADER) {
                mPtrFrameLayout.refreshComplete();
                isLoadingMore = false;
            } else {
                isLoadingMore = false;
                updateFooterView(DefaultFooterItem.STATE_RETRY);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean hasMorePage() {
        // The default is a single page: page loads never start and each response sets the footer
        // to its end state. Paged subclasses override this.
        return false;
    }

    @Override
    public void refreshUi() {
        refreshUi(IUIRefresh.RefreshMode.HEADER);
    }

    @Override
    public void refreshUi(IUIRefresh.RefreshMode refreshMode) {
        // Posted to the view's message queue so autoRefresh runs after the current UI work, such
        // as layout; autoRefresh starts the header refresh, which reaches onRefreshBegin.
        mPtrFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mPtrFrameLayout.autoRefresh();
            }
        });
    }

    private DefaultEmptyItem mEmpteyItem;

    private int mTexRes;
    private int mTopDrawable;
    private View.OnClickListener mEmptyListener;

    private boolean mSameTextSize;

    /**
     * Until texRes or topDrawable is nonzero, showEmptyView does nothing.
     */
    public void initEmptyData(int texRes, int topDrawable, boolean sameTextSize, View.OnClickListener listener) {
        mTexRes = texRes;
        mTopDrawable = topDrawable;
        mEmptyListener = listener;
        mSameTextSize = sameTextSize;
    }

    @Override
    public void showEmptyView() {
        if (mTexRes != 0 || mTopDrawable != 0) {
            initEmptyView();
            // The fourth argument tells the item whether header items sit above it.
            mEmpteyItem.setEmptyData(mTexRes, mTopDrawable, mEmptyListener, mAdapter.getHeadItemSize() > 0, mSameTextSize);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initEmptyView() {
        if (null == mEmpteyItem) {
            mEmpteyItem = new DefaultEmptyItem(getActivity());
        }
        mAdapter.removeFooterViewItem(mEmpteyItem); //防止多次添加
        mAdapter.addFooterViewItem(mEmpteyItem);

        // getResources needs the fragment attached to an activity, so the background change is
        // skipped otherwise.
        if (isAdded()) {
            mRecyclerView.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    public void showEmptyErrorView() {
        initEmptyView();
        // Always shows the network error text and image, independent of initEmptyData, with this
        // fragment as the retry listener.
        mEmpteyItem.setEmptyData(R.string.net_error_empty, R.drawable.net_error, this, mAdapter.getHeadItemSize() > 0, false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void dismissEmptyView() {
        // Does nothing until an empty item has been created.
        if (null != mEmpteyItem) {
            mAdapter.removeFooterViewItem(mEmpteyItem);
            if (isAdded()) {
                mRecyclerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the error empty view, or any view given this fragment as listener, reload
        // through the header path.
        refreshUi();
    }

    /**
     * Optional extra listener; both scroll callbacks forward to it before running their own paging
     * logic.
     */
    private RecyclerView.OnScrollListener mOnScrollListener;

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.mOnScrollListener = onScrollListener;
    }
}
