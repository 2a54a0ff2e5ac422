/*
 * Shows three paged user lists on one screen, switched by three tab buttons; each list is filled
 * by a POST to the same endpoint with type follow_all, fans_all or friend. A tab click sets
 * mTabOrder, shows its list and starts a refresh, and every list's pull listener calls
 * sendRequest, which picks the getter by mTabOrder and resets the page on a refresh. The callbacks
 * append to flat lists, then the first two tabs regroup them into rows of two for their adapters,
 * while the mutual tab feeds its adapter directly and adds a footer for the last entry. Fans
 * entries can be unlocked by spending a key after a confirmation dialog, and MyApp counters drive
 * the new-item badges. findView must run before setContentAdapter, and both must run before the
 * first load.
 */
package com.caltatec.kiss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.entity.KissBack;
import com.entity.KissMe;
import com.entity.KissMeBack;
import com.entity.KissMeUnlockEntity;
import com.selnerel.view.AsyncImageView;
import com.selnerel.view.ImageRequest;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicListFragment;
import com.caltatec.main.Home;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.obrora.list.PullToRefreshView;

import java.util.ArrayList;

//我喜欢的 喜欢我的 爱

public class FragmentKissMy extends BasicListFragment implements View.OnClickListener{

	public static final String TAG="FragmentKissMy";
	protected KissBack mJson;
	
	KissAdapter mAdapter;
	ImageRequest mRequest;
	
	public ArrayList<String> mUrls=new ArrayList<String>();
	public Handler mHandler=new Handler();
	
	private Button m1Btn1,m2Btn1,m3Btn1,mNextBtn;
	
	int position=0;
	
	private RelativeLayout empty_ilike;
	private RelativeLayout empty_likeMe;
	private RelativeLayout empty_eachLike;//你们互爱
	
	protected TextView mEmptyLikeMeTxt;
	protected  TextView mEmptyEachTxt;
	
	public PullToRefreshView mILikeList;
	
	ArrayList<ArrayList<KissMe>> mList=new ArrayList<ArrayList<KissMe>>();
	
	IKissAdapter mIKissAdapter;
	/**
	 * Selects the visible tab as 1, 2 or 3; set by onClick and read by sendRequest and
	 * refreshNowList to choose which list to load.
	 */
	public int mTabOrder=1;
	
	/**
	 * Next page to request for tab 1; starts at 1, is reset to 1 by a refresh and is incremented
	 * only after a successful reply.
	 */
	int mILikePage=1;
	/**
	 * Flat list of every tab-1 entry loaded so far; initAdapterData1 rebuilds mILikeDatas from it.
	 */
	ArrayList<KissMe> mILikeData = new ArrayList<KissMe>();
	/**
	 * Rows of at most two entries drawn by IKissAdapter, holding the same KissMe objects as
	 * mILikeData.
	 */
	ArrayList<ArrayList<KissMe>> mILikeDatas=new ArrayList<ArrayList<KissMe>>();
	
	/**
	 * Value of mILikePage after the last successful tab-1 load, used to restore the counter when a
	 * request fails.
	 */
	public int mNowPage=0;
	
	public PullToRefreshView mLikeMeList;
	
	KissMeAdapter mLikeMeAdapter;
	int mLikeMePage=1;
	ArrayList<KissMe> mLikeMeData= new ArrayList<KissMe>();
	ArrayList<ArrayList<KissMe>> mLikeMeDatas=new ArrayList<ArrayList<KissMe>>();
	
	/**
	 * Value of mLikeMePage after the last successful tab-2 load, restored into it on failure.
	 */
	int mLikeMeNowPage;
	 
	 public static KissBack.KissUser mKissUser; 
	 
	public PullToRefreshView mLikeEachList;
	KissEachAdapter mLikeEachAdapter;
	LayoutInflater mInflater;
	
	
	private int mKEachPage=1;
	/**
	 * Value of mKEachPage after the last successful mutual load, restored into it on failure.
	 */
	int mKEachNowPage;
	
	/**
	 * Unpaired list passed straight to KissEachAdapter.
	 */
	ArrayList<KissMe> mLikeEachData= new ArrayList<KissMe>();

	View mKissHeader;
	View mKissFooter;
	
	public RelativeLayout mEachHeadL;
	AsyncImageView mKissEachHead;
	
	public View mKissEachHeadLFilter;
	public View mCenterLine;
	public TextView mKissAge;
	public TextView mKissName;
	
	public View mHView;
	
	public static long mStart;
	public static long mEnd;
	
	public static boolean isGetOk;
	
	private TextView mKissMeNewNum;
	private TextView mKissEachNewNum;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: findView fills the list fields that the empty views and setContentAdapter
		// use, and the adapters must exist before the first click starts a load.
		initBaseData();
		mRootView = getLayout(inflater);
		
		findView();
		
		// Three separate copies of one empty layout, one per list, because each copy is added as a
		// footer of its own list.
		empty_likeMe = (RelativeLayout) inflater.inflate(R.layout.empty_ilike, null);
		empty_likeMe.setClickable(false);
		empty_likeMe.setVisibility(View.GONE);
		
		mEmptyLikeMeTxt=(TextView)(empty_likeMe.findViewById(R.id.mEmptyTxt));
		
		empty_ilike = (RelativeLayout) inflater.inflate(R.layout.empty_ilike, null)
		;
		empty_ilike.setClickable(false);
		empty_ilike.setVisibility(View.GONE);
		mEmptyTxt=(TextView)(empty_ilike.findViewById(R.id.mEmptyTxt));
		
		empty_eachLike = (RelativeLayout) inflater.inflate(R.layout.empty_ilike, null)
				;
		empty_eachLike.setClickable(false);
		empty_eachLike.setVisibility(View.GONE);
		mEmptyEachTxt =(TextView)(empty_eachLike.findViewById(R.id.mEmptyTxt));
		// With isShow false this only removes empty_ilike if it is visible; it is still GONE here,
		// so nothing changes.
		showNoneImage(false,-1,0);
			
		setContentAdapter();
		// Selects tab 1 on creation through the same onClick path that a tap takes.
		m1Btn1.performClick();
		return mRootView;
	}
	
	@Override
	protected RelativeLayout getLayout(LayoutInflater inflater) {
		return (RelativeLayout) inflater.inflate(R.layout.kissmy, null);
	}

	@Override
	public void findView() {
		
		mHomeMsgNum=(TextView)mRootView.findViewById(R.id.mHomeMsgNum);
		mKissMeNewNum=(TextView)mRootView.findViewById(R.id.mKissMeNewNum);
		mKissEachNewNum=(TextView)mRootView.findViewById(R.id.mKissEachNewNum);
		mILikeList = (PullToRefreshView)mRootView.findViewById(R.id.mILikeList);
		// All three lists send pull events to sendRequest, which decides what to load by mTabOrder
		// rather than by the list; which is 0 for a refresh and 1 for the next page.
		mILikeList.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				sendRequest(which);
			}
		});

		mLikeMeList = (PullToRefreshView)mRootView.findViewById(R.id.mLikeMeList);
		mLikeMeList.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				sendRequest(which);
			}
		});
		
		mLikeEachList = (PullToRefreshView)mRootView.findViewById(R.id.mLikeEachList);
		mLikeEachList.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh(int which) {
				sendRequest(which);
			}
		});
		
		m1Btn1=(Button)mRootView.findViewById(R.id.m1Btn1);//我喜欢的
		m1Btn1.setText(R.string.mILikeStr);
		m1Btn1.setTextColor(Color.parseColor("#C7A100"));
		m1Btn1.setOnClickListener(this);
		
		m2Btn1=(Button)mRootView.findViewById(R.id.m2Btn1);//喜欢我的(100)
		m2Btn1.setText(R.string.mLikeMeStr);
		m2Btn1.setTextColor(Color.parseColor("#C7A100"));
		m2Btn1.setOnClickListener(this);

		m3Btn1=(Button)mRootView.findViewById(R.id.m3Btn1);//互爱的
		m3Btn1.setText(R.string.mLikeEachStr);
		m3Btn1.setTextColor(Color.parseColor("#C7A100"));
		m3Btn1.setOnClickListener(this);
		
		Button mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
		mMenuBtn.setVisibility(View.VISIBLE);
		mMenuBtn.setOnClickListener(this);

		mNextBtn=(Button)mRootView.findViewById(R.id.mNextBtn);
		mNextBtn.setVisibility(View.GONE);
	}
 

	@Override
	public void onClick(View v) {
		
		// Taps inside the ClickHelper double-click window are ignored.
		if(!ClickHelper.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.m1Btn1:
				// The chosen tab's button gets #C7A100 and the other two get #bfbfbf; each tab
				// case repeats this pattern.
				m1Btn1.setTextColor(Color.parseColor("#C7A100"));
				m2Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				m3Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				mTabOrder=1;
				
				mILikeList.setVisibility(View.VISIBLE);
				mLikeMeList.setVisibility(View.GONE);
				mLikeEachList.setVisibility(View.GONE);
				
				// Starts a refresh on the now visible list; sendRequest(0) then resets this tab's
				// page to 1.
				mILikeList.initRefresh(0);
				break;
			case R.id.m2Btn1:
				m1Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				m2Btn1.setTextColor(Color.parseColor("#C7A100"));
				m3Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				mTabOrder=2;
				
				// Opening tab 2 zeroes its new-item counter, so refreshTips hides its badge.
				MyApp.fans_new=0;
				refreshTips();
				
				mILikeList.setVisibility(View.GONE);
				mLikeMeList.setVisibility(View.VISIBLE);
				mLikeEachList.setVisibility(View.GONE);
				
				mLikeMeList.initRefresh(0);
				break;
			case R.id.m3Btn1:
				m1Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				m2Btn1.setTextColor(Color.parseColor("#bfbfbf"));
				m3Btn1.setTextColor(Color.parseColor("#C7A100"));
				mTabOrder=3;
				
				MyApp.friend_new=0;
				refreshTips();
				
				mILikeList.setVisibility(View.GONE);
				mLikeMeList.setVisibility(View.GONE);
				mLikeEachList.setVisibility(View.VISIBLE);
				
				mLikeEachList.initRefresh(0);

				break;
			case R.id.mMenuBtn:
				if(getActivity()!=null){
					// The menu opens only when an Activity is attached and its slidingMenu exists.
					if(((Home)getActivity()).slidingMenu!=null){
						((Home)getActivity()).slidingMenu.showMenu();
					}
				}
				break;
			default:
				break;
			}		
		}
	}
	
	/**
	 * isShow is a View visibility constant such as View.VISIBLE or View.GONE, applied to every
	 * part of the mutual-list header.
	 */
	public void showOrHideHead(int isShow){
		
		mEachHeadL.setVisibility(isShow);
		mKissEachHead.setVisibility(isShow);
		mKissEachHeadLFilter.setVisibility(isShow);
		mCenterLine.setVisibility(isShow);
		mHView.setVisibility(isShow);
		
	}
	
	@Override
	public void setContentAdapter() {
		
		//关于互您的
		mLikeEachAdapter = new KissEachAdapter(getActivity(), mLikeEachData);
		mInflater = LayoutInflater.from(getActivity());
		mKissHeader = mInflater.inflate(R.layout.kiss_each_user_item_head, null);
		
		mEachHeadL=(RelativeLayout)mKissHeader.findViewById(R.id.mEachHeadL);
		mKissEachHeadLFilter=mKissHeader.findViewById(R.id.mKissEachHeadLFilter);
		mCenterLine=mKissHeader.findViewById(R.id.mCenterLine);
		mHView=mKissHeader.findViewById(R.id.mHView);
		
		mKissEachHead=(AsyncImageView)mKissHeader.findViewById(R.id.mKissEachHead);
		
		// The header image gets face_url only when ParamInit.mParamInfo is loaded; otherwise no
		// URL is set.
		if(ParamInit.mParamInfo!=null){
			mKissEachHead.setUrl(ParamInit.mParamInfo.face_url);
		}
	
		mLikeEachList.addHeaderView(mKissHeader);
		mLikeEachList.setAdapter(mLikeEachAdapter);
		mLikeEachList.setSelector(new ColorDrawable(0));
		// Reaching the last visible item clears any error text and asks the list to load its next
		// page.
		mLikeEachList
				.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						mLikeEachList.clearErrorDescription();
						mLikeEachList.getLastPageData();
					}
				});
		
		// This footer is removed later by showNoneEachImage when the list is empty and re-added by
		// getKissEachUser after each successful reply.
		mKissFooter = mInflater.inflate(R.layout.kiss_each_user_item_foot, null);
		mLikeEachList.addFooterView(mKissFooter);
		
		//喜欢我的
		mLikeMeAdapter = new KissMeAdapter(this, mLikeMeDatas);
		mLikeMeList.setAdapter(mLikeMeAdapter);
		mLikeMeList.setSelector(new ColorDrawable(0));
		mLikeMeList.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				mLikeMeList.clearErrorDescription();
				mLikeMeList.getLastPageData();
			}
		});
		
		//我喜欢的
		mIKissAdapter=new IKissAdapter(this, mILikeDatas);
		mILikeList.setAdapter(mIKissAdapter);
		mILikeList.setSelector(new ColorDrawable(0));
		mILikeList.setOnLastItemVisibleListener(new PullToRefreshView.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				mILikeList.clearErrorDescription();
				mILikeList.getLastPageData();
			}
		});
	}
	
	@Override
	public void sendRequest(int which) {
		// mWhich is stored for the getter to capture; which 0 resets the current tab's page to 1,
		// which 1 keeps the counter to fetch the next page, and other values do nothing.
		mWhich = which;
		switch (which) {
		case 0:
			if(mTabOrder==3){
				mKEachPage = 1;
				getKissEachUser();
			}else if(mTabOrder==2){
				mLikeMePage=1;
				getKissMeUser();
			}else if(mTabOrder==1){
				mILikePage=1;
				getIKissUser();
			}
			break;
		case 1:
			if(mTabOrder==3){
				getKissEachUser();
			}else if(mTabOrder==2){
				getKissMeUser();
			}else if(mTabOrder==1){
				getIKissUser();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isEmpty() {
		return false;
	}
	
	public void getIKissUser(){
		// Copied into a final local so the callback completes the same kind of load that started
		// it, even if mWhich changes before the reply.
		final int which = mWhich;
		
		Request request=new Request();
		request.setUrl("http://mapi.kissapp.example/kiss/kiss_data");
			request.addPostParam("type", "follow_all");
			request.addPostParam("page", mILikePage);
			Trace.i(TAG, "mILikePage: "+mILikePage);
		request.setCallback(new JsonCallback<KissMeBack>() {
			@Override
			public void callback(KissMeBack mBack) {
				
				// A null reply or an ok other than 1 leaves the data and page unchanged, but the
				// refresh is still completed and the empty view is re-evaluated below.
				if(mBack!=null && mBack.ok==1){
					
					Trace.i("JsonCallback", "mBack.ret.size(): "+mBack.ret.size());
					
					// A refresh replaces the list; a next-page load appends to it.
					if (which == 0) {
						mILikeData.clear();
					}
				
					// Example: after pages 1 and 2 load, mILikePage and mNowPage are both 3.
					mILikePage++;
					mNowPage=mILikePage;
					
					mILikeData.addAll(mBack.ret);
					initAdapterData1(mILikeData);
					mIKissAdapter.notifyDataSetChanged();
					// The load-more footer is removed and is re-added only when has_more is 1.
					mILikeList.removeFooterView();
					if (mBack.has_more == 1) {
						mILikeList.addFooterView();
					} 
				} 
				mILikeList.onRefreshComplete(which);
				// The empty message appears only when no entries remain after this reply.
				showNoneImage(mILikeData.size() == 0 ? true:false, R.string.mNoKissOneStr, 0);
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				
				// Rollback example: with pages 1 and 2 loaded, a refresh sets mILikePage to 1; on
				// failure it goes back to 3, so the next page load continues from where the list
				// stands.
				mILikePage=mNowPage;
	 			mILikeList.showErrorDescription();
				mILikeList.onRefreshComplete(which);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(KissMeBack.class)).execute(getActivity());
		
	}
	
	/**
	 * Regroups list into rows of two for IKissAdapter, discarding the old rows; the row count
	 * rounds up, so 5 entries give 3 rows [0,1], [2,3], [4], and an empty list gives none.
	 */
	public void initAdapterData1(ArrayList<KissMe> list){
		
		int row=0;	//行数
		row=list.size()/2+(list.size()%2!=0?1:0);
		mILikeDatas.clear();
		
		for(int m=0;m<row;m++){
			ArrayList<KissMe> l= new ArrayList<KissMe>();
			mILikeDatas.add(l);
		}
		
		int i=0;
		for(int j=0;j<list.size();j++){
			mILikeDatas.get(i).add(list.get(j));
			// Moves to the next row after each odd index, that is, after every second entry.
			if(j%2==1){
				++i;
			}
		}
	}
	
	public void getKissMeUser(){
		final int which = mWhich;
		
		Request request=new Request();
		request.setUrl("http://mapi.kissapp.example/kiss/kiss_data");
			request.addPostParam("type", "fans_all");
			request.addPostParam("page", mLikeMePage);
			Trace.i(TAG, "request.getPostParam(): "+request.getPostParam());
		request.setCallback(new JsonCallback<KissMeBack>() {
			@Override
			public void callback(KissMeBack mBack) {
				
				if(mBack!=null && mBack.ok==1){
					
					Trace.i("JsonCallback", "mBack.ret.size(): "+mBack.ret.size());
					
					if (which == 0) {
						mLikeMeData.clear();
					}
				
					mLikeMePage++;
					mLikeMeNowPage=mLikeMePage;
					
					mLikeMeData.addAll(mBack.ret);
					initAdapterData(mLikeMeData);
					mLikeMeAdapter.notifyDataSetChanged();
					mLikeMeList.removeFooterView();
					if (mBack.has_more == 1) {
						mLikeMeList.addFooterView();
					} 
					
					// A fans_count above 0 is put into the tab label through the mLikeMeCStr
					// format; if no Activity is attached when the reply arrives, the label is left
					// unchanged.
					if(mBack.fans_count >0){
						Activity mAct=getActivity();
						if(mAct !=null){
							m2Btn1.setText(String.format(mAct.getResources().getString(R.string.mLikeMeCStr), mBack.fans_count));
						}
					}else{
						m2Btn1.setText(R.string.mLikeMeStr);
					}
				} 
				mLikeMeList.onRefreshComplete(which);
				// Uses this list's own empty view rather than the tab-1 one from showNoneImage.
				showNoneLikeMeImage(mLikeMeData.size() == 0 ? true:false, R.string.mNoKissMeStr, 0);
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				
				// Same rollback as tab 1, using mLikeMeNowPage.
				mLikeMePage=mLikeMeNowPage;
	 			mLikeMeList.showErrorDescription();
				mLikeMeList.onRefreshComplete(which);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(KissMeBack.class)).execute(getActivity());
		
	}

	/**
	 * Same pairing as initAdapterData1, but fills mLikeMeDatas for KissMeAdapter.
	 */
	public void initAdapterData(ArrayList<KissMe> list){
		
		int row=0;	//行数
		row=list.size()/2+(list.size()%2!=0?1:0);
		mLikeMeDatas.clear();
		
		for(int m=0;m<row;m++){
			ArrayList<KissMe> l= new ArrayList<KissMe>();
			mLikeMeDatas.add(l);
		}
		
		int i=0;
		for(int j=0;j<list.size();j++){
			mLikeMeDatas.get(i).add(list.get(j));
			if(j%2==1){
				++i;
			}
		}
	}
	
	public void getKissEachUser(){
		final int which = mWhich;
		
		Request request=new Request();
		request.setUrl("http://mapi.kissapp.example/kiss/kiss_data");
			request.addPostParam("type", "friend");
			request.addPostParam("page", mKEachPage);
			Trace.i(TAG, "request.getPostParam(): "+request.getPostParam());
		request.setCallback(new JsonCallback<KissMeBack>() {
			@Override
			public void callback(KissMeBack mBack) {
				
				if(mBack!=null && mBack.ok==1){
					// The header is shown on each successful reply; showNoneEachImage hides it
					// again if the list ends up empty.
					showOrHideHead(View.VISIBLE);
					Trace.i("JsonCallback", "mBack.ret.size(): "+mBack.ret.size());
					
					if (which == 0) {
						mLikeEachData.clear();
					}
					
					mKEachPage++;
					mKEachNowPage=mKEachPage;
					
					mLikeEachData.addAll(mBack.ret);
					mLikeEachAdapter.notifyDataSetChanged();
					
					// Removed and then added so that the footer comes back after showNoneEachImage
					// may have removed it; initFootData then fills it from the current last entry.
					mLikeEachList.removeFooterView(mKissFooter);
					mLikeEachList.addFooterView(mKissFooter);
					initFootData();
					
					// Load-more footer handling, the same as in the other tabs.
					mLikeEachList.removeFooterView();
					if (mBack.has_more == 1) {
						mLikeEachList.addFooterView();
					} 
				} 
				mLikeEachList.onRefreshComplete(which);
				showNoneEachImage(mLikeEachData.size() == 0 ? true:false, R.string.mNoKissEachStr, 0);
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				
				mKEachPage = mKEachNowPage;
				mLikeEachList.showErrorDescription();
				mLikeEachList.onRefreshComplete(which);
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(KissMeBack.class)).execute(getActivity());
	}
	
	/**
	 * Fills the mutual-list footer from the last entry: an odd count shows the left panel, an even
	 * count shows the right panel, and an empty list leaves both hidden. Example: 3 entries show
	 * entry 2 on the left, and 4 entries show entry 3 on the right.
	 */
	private void initFootData() {
		
		RelativeLayout mKInfoLayoutL=(RelativeLayout)mKissFooter.findViewById(R.id.mKInfoLayoutL);
		mKInfoLayoutL.setVisibility(View.GONE);
		
		RelativeLayout mKInfoLayoutR=(RelativeLayout)mKissFooter.findViewById(R.id.mKInfoLayoutR);
		mKInfoLayoutR.setVisibility(View.GONE);
		
		if(mLikeEachData.size()>0 && mLikeEachData.size()%2==1){
			mKInfoLayoutL.setVisibility(View.VISIBLE);
			KissMe km=mLikeEachData.get(mLikeEachData.size()-1);
			TextView mKDesL=(TextView)mKissFooter.findViewById(R.id.mKDesL);
			TextView mKAgeL=(TextView)mKissFooter.findViewById(R.id.mKAgeL);
			TextView mKAddrL=(TextView)mKissFooter.findViewById(R.id.mKAddrL);
			
			mKAgeL.setText(km.birthday); 
			mKAddrL.setText(km.location);
			// sex 2 sets girl_sign and sex 1 sets boy_sign beside the location; any other value
			// leaves the view's current drawable in place.
			if(km.sex==2){
				mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0,0, 0);
			}else if (km.sex==1) {
				mKAddrL.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0,0, 0);
			} 
			mKDesL.setText(km.intro); 
			
		}else if(mLikeEachData.size()>0 && mLikeEachData.size()%2==0){
			mKInfoLayoutR.setVisibility(View.VISIBLE);
			KissMe km=mLikeEachData.get(mLikeEachData.size()-1);
			TextView mKDesR=(TextView)mKissFooter.findViewById(R.id.mKDesR);
			TextView mKAgeR=(TextView)mKissFooter.findViewById(R.id.mKAgeR);
			TextView mKAddrR=(TextView)mKissFooter.findViewById(R.id.mKAddrR);
			
			mKAgeR.setText(km.birthday); 
			mKAddrR.setText(km.location);
			if(km.sex==2){
				mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.girl_sign, 0,0, 0);
			}else if (km.sex==1) {
				mKAddrR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.boy_sign, 0,0, 0);
			} 
			mKDesR.setText(km.intro); 
		}
	}

	/**
	 * Asks for confirmation before consumeOneKey; setCancelable(false) keeps back presses from
	 * closing the dialog, only the button labelled mSureBtnMsg spends the key, and the mCancelStr
	 * button just closes it.
	 */
	public void showConsumeDlg(final String mUid) {
		Dialog mDialog = new AlertDialog.Builder(getActivity()).setMessage("确定要使用1把钥匙解锁这个用户么？")
						.setCancelable(false)
						.setNegativeButton(R.string.mSureBtnMsg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								consumeOneKey(mUid);
							}
						})
						.setPositiveButton(R.string.mCancelStr, null).create();
		mDialog.show();
	}
	
	/**
	 * Posts an unlock for mUid; on ok 1 with a non-empty unlock_uid it opens that uid's home page
	 * through ScreenManager.showWeb and marks matching fans entries as unlocked. A failure only
	 * runs JsonCallback's default handling.
	 */
	public void consumeOneKey(final String mUid) {

		Request req = new Request();
		req.setUrl("http://mapi.kissapp.example/kiss/client_unlock");
		req.addPostParam("type", "fans_all");
		req.addPostParam("unlock_uid", mUid);
		req.setCallback(new JsonCallback<KissMeUnlockEntity>() {
			@Override
			public void callback(KissMeUnlockEntity mJson) {
				if (mJson != null && mJson.ok == 1 && !TextUtils.isEmpty(mJson.unlock_uid)) {

					ScreenManager.showWeb(getActivity(), "http://mapi.kissapp.example/home/index?uid="+mJson.unlock_uid, null, false);

					// The rows hold the same KissMe objects as mLikeMeData, so setting lock_status
					// here also survives regrouping by initAdapterData.
					for(int i=0;i<mLikeMeDatas.size();i++){
						for(int j=0;j<mLikeMeDatas.get(i).size();j++){
							KissMe km=mLikeMeDatas.get(i).get(j);
							if(TextUtils.equals(km.uid, mUid)){
								km.lock_status=1;
							}
						} 
					}
					mLikeMeAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
			}
		}.setBackType(KissMeUnlockEntity.class)).execute(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshTips();
	}
	
	@Override
	public void refreshTips(){
		try {
			mKissMeNewNum.setVisibility(View.GONE);
			mKissEachNewNum.setVisibility(View.GONE);
			if(MyApp.fans_new > 0){
				mKissMeNewNum.setVisibility(View.VISIBLE);
				mKissMeNewNum.setText(String.valueOf(MyApp.fans_new));
			}
			if(MyApp.friend_new > 0){
				mKissEachNewNum.setVisibility(View.VISIBLE);
				mKissEachNewNum.setText(String.valueOf(MyApp.friend_new));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * When isShow is true, the empty view replaces the load-more footer as a non-selectable
	 * footer, but only if it is not already showing and mDes is a string id rather than -1. The
	 * text sits at half the list height minus mHeadH; for example, an 800 px list with mHeadH 0
	 * gives a 400 px top margin. Otherwise the empty footer is removed only if it is visible.
	 */
	protected void showNoneLikeMeImage(boolean isShow,int mDes,int mHeadH){
		if (isShow) {
			if(empty_likeMe.getVisibility()==View.GONE && mDes!=-1){
				empty_likeMe.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)mEmptyLikeMeTxt.getLayoutParams();
				p.topMargin=mLikeMeList.getHeight()/2-mHeadH;
				mEmptyLikeMeTxt.setLayoutParams(p);
				mEmptyLikeMeTxt.setText(mDes);
				mLikeMeList.removeFooterView();
				mLikeMeList.addFooterView(empty_likeMe, null, false);
			}
		}else{
			if(empty_likeMe.getVisibility()==View.VISIBLE){
				empty_likeMe.setVisibility(View.GONE);
				mLikeMeList.removeFooterView(empty_likeMe);
			}
		}
	}

	/**
	 * Unlike the other two methods, this one also removes mKissFooter and hides the header
	 * whenever the list is empty, even when the empty view is already showing.
	 */
	protected void showNoneEachImage(boolean isShow,int mDes,int mHeadH){
		if (isShow) {
			mLikeEachList.removeFooterView(mKissFooter);
			showOrHideHead(View.GONE);
			if(empty_eachLike.getVisibility()==View.GONE && mDes!=-1){
				empty_eachLike.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)mEmptyEachTxt.getLayoutParams();
				p.topMargin=mLikeEachList.getHeight()/2-mHeadH;
				mEmptyEachTxt.setLayoutParams(p);
				mEmptyEachTxt.setText(mDes);
				mLikeEachList.removeFooterView();
				mLikeEachList.addFooterView(empty_eachLike, null, false);
			}
		}else{
			if(empty_eachLike.getVisibility()==View.VISIBLE){
				empty_eachLike.setVisibility(View.GONE);
				mLikeEachList.removeFooterView(empty_eachLike);
			}
		}
	}
	
	/**
	 * Tab-1 version overriding the base method, with the same footer logic applied to mILikeList
	 * and empty_ilike.
	 */
	@Override
	protected void showNoneImage(boolean isShow,int mDes,int mHeadH){
		if (isShow) {
			if(empty_ilike.getVisibility()==View.GONE && mDes!=-1){
				empty_ilike.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)mEmptyTxt.getLayoutParams();
				p.topMargin=mILikeList.getHeight()/2-mHeadH;
				mEmptyTxt.setLayoutParams(p);
				mEmptyTxt.setText(mDes);
				mILikeList.removeFooterView();
				mILikeList.addFooterView(empty_ilike, null, false);
			}
		}else{
			if(empty_ilike.getVisibility()==View.VISIBLE){
				empty_ilike.setVisibility(View.GONE);
				mILikeList.removeFooterView(empty_ilike);
			}
		}
	}
	
	/**
	 * Can be called from any thread: it moves to the UI thread, then after 300 ms scrolls the
	 * current tab's list to the top and starts a refresh. Nothing happens if no Activity is
	 * attached.
	 */
	public void refreshNowList(){
		Trace.i(TAG, "refreshNowList");
				Activity mAct=getActivity();
				if(mAct!=null){
					mAct.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mTabOrder==3){
								mLikeEachList.postDelayed(new Runnable() {
									@Override
									public void run() {
										mLikeEachList.setSelection(0);
										mLikeEachList.initRefresh(0);
									}
								}, 300);
							}else if(mTabOrder==2){
								mLikeMeList.postDelayed(new Runnable() {
									@Override
									public void run() {
										mLikeMeList.setSelection(0);
										mLikeMeList.initRefresh(0);
									}
								}, 300);
							}else if(mTabOrder==1){
								mILikeList.postDelayed(new Runnable() {
									@Override
									public void run() {
										mILikeList.setSelection(0);
										mILikeList.initRefresh(0);
									}
								}, 300);
							}
						}
					});
					
					
				}
	}
}
