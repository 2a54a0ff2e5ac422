/*
 * Drives a paged "nearby" user list: a background handler thread fetches JSON pages over HTTP, and
 * a main-thread handler merges them into the adapter and updates the list view. Requests start
 * with a what-0 message on MyHandler, which either asks mClient.lbsHandler first or posts a what-1
 * fetch to itself; the fetch result code is then sent to MainHandler as the message's what. City,
 * sort, filter and video-auth changes snapshot the old value before reloading and restore it when
 * the load does not succeed. init() must run first, because its INIT message builds the views, the
 * worker thread and MyHandler. close() persists the list to jjdd.dat, which initOldData reads back
 * on the next initView.
 */
package com.caltatec.nearby;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.consts.BooleanPools;
import com.caltatec.consts.UrlPools;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.JSONUtil;
import com.caltatec.util.net.GetRequest;
import com.caltatec.util.net.HttpUrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyManager implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Main-handler message codes and request-kind codes share one number space: ERROR and LOAD are
	 * both 0, and FULL and SORTNEARBY are both 3, but the kinds travel in arg2 while the statuses
	 * travel in what.
	 */
	public static final int LBS = 1;
	private static final int LOAD = 0;
	private static final int ERROR = 0;
	private static final int LOADED = 1;
	private static final int FULL = 3;
	private static final int HIDE = 5;
	private static final int SHOW = 6;
	public static final int HIDEDIALOG = 7;
	private static final int BLANK = 10;
	private static final int CONFIG = 9;
	private static final int SORTNEARBY = 3;
	private static final int VIDEOAUTH = 4;
	private static final int ROLLBACK = 12;
	protected static final int MEMBER = 8;
	private static final int SAVE = 11;
	private static final int CHOOSECITY = 1;
	private static final int CHOOSEEXP = 2;
	private static final int DIALOG = 2;
	/**
	 * True until the first header load has been queued; config() and logout() set it back to true
	 * so the next showClientList reloads.
	 */
	private boolean isFirst = true;

	public static final int INIT = 4;
	

	private int mNearbyProvince;
	private String exp = "";
	private String mSortType;
	private HashMap<String, String> mParams;
	public MainHandler mMainHandler;
	public MyHandler mNearbySubHandler;
	private HttpURLConnection mNearbyHttpConn;
	private ArrayList<JSONObject> mNearbyRes;
	/**
	 * Backing list owned by the adapter; MainHandler mutates it on the main thread only.
	 */
	private ArrayList<JSONObject> mNearbyData = new ArrayList<JSONObject>();
	private NearbyAdapter mNearbyAdapter;
	public NearbyView mNearbyListView;
	private RelativeLayout memberLayout;
	private TextView member_way1;
	private TextView member_way2;
	private TextView member_cancel;
	private Dialog formal;
	/**
	 * Either Common.SORT_BY_TIME, which adds sort_type=1 to the query, or another value such as
	 * SORT_BY_DISTANCE, which can add location parameters.
	 */
	private int mSortBy = Common.SORT_BY_TIME;
	private int curPage = 1;
	private boolean isRefresh = false;
	private int mHeaderFresh = 1;
	private int mFooterFresh = 2;
	public int mIdle = 0;
	/**
	 * One of mIdle (0), mHeaderFresh (1) or mFooterFresh (2); it selects whether a load replaces
	 * the list or appends to it.
	 */
	private int mState = mIdle;
	/**
	 * The temp* fields hold the values in force before a change, so a failed load can roll them
	 * back.
	 */
	private int tempCity = 0;
	private int tempShowDis;
	private String tempExp = "";
	private int tempPage = 1;
	private String mLbsParams;
	private boolean isShowed;
	public String face;

	private int filter;
	private boolean isShowVideoAuth;

	/**
	 * Default 0, which the CONFIG message's arg1 also uses to mean video auth hidden.
	 */
	public int tempFilter = 0;
	private JJDDClient mClient;

	public NearbyManager(JJDDClient mClient) {
		this.mClient = mClient;
	}

	public void init() {
		mMainHandler = new MainHandler(mClient.getMainLooper());
		mMainHandler.sendEmptyMessage(INIT);
	}

	/**
	 * After SAVE the worker looper quits, so later what-0 requests to mNearbySubHandler are not
	 * processed.
	 */
	public void close() {
		mNearbySubHandler.sendEmptyMessage(SAVE);
	}
	
	/**
	 * Runs on the worker thread and returns ERROR (0) when an exception occurs or the stream is
	 * null, BLANK when parsing yields null, FULL for an empty page and LOADED otherwise.
	 */
	public int getNearbyData() {
		int tempStatus = 0;
		try {
			mParams = new HashMap<String, String>();
			mClient.mCookie = XmlDB.getInstance(mClient)
					.getKeyStringValue(Common.COOKIE_KEY, "");
			if (!"".equals(mClient.mCookie)) {
				mParams.put("Cookie", mClient.mCookie);
			}
			// The old page is kept so a failed request can undo the change; for example, a footer
			// load from page 3 asks for page 4 and falls back to 3 on failure.
			tempPage = curPage;
			if (mState == mHeaderFresh) {
				curPage = 1;
			} else if (mState == mFooterFresh) {
				curPage++;
			}
			if (mSortBy == Common.SORT_BY_TIME) {
				mSortType = "&sort_type=1";
			} else {
				mSortType = "";
			}
			// Location parameters are added only for the first page of a distance sort with no
			// province chosen.
			if (curPage == 1 && mNearbyProvince == 0
					&& mSortBy == Common.SORT_BY_DISTANCE) {
				mLbsParams = mClient.mApp.getLbs();
			} else {
				mLbsParams = "";
			}
			if (BooleanPools.mIsNew) {
				// Code by new way
				GetRequest mReq = new GetRequest(mClient.HOST_URL + UrlPools.NEARBY_URL_SNIP + "?page="
						+ curPage + "&prov=" + mNearbyProvince + exp + "&filter=" + filter
						+ mSortType + mLbsParams);
				mNearbyHttpConn = HttpUrlHelper.getData(mReq);
			} else {
				// Code by old way
				mNearbyHttpConn = HttpUtil.doHttpGetRequest(
						mParams,
						mClient.HOST_URL + UrlPools.NEARBY_URL_SNIP
								+ "?page="
								+ curPage
								+ "&prov="
								+ mNearbyProvince
								+ exp
								+ "&filter="
								+ filter
								+ mSortType
								+ mLbsParams);
			}
			// getInputStream throws on connection failures; the catch then leaves tempStatus at
			// ERROR.
			if (mNearbyHttpConn.getInputStream() != null) {
				mNearbyRes = JSONUtil.streamToJsonList(mNearbyHttpConn);
				if (mNearbyRes == null) {
					tempStatus = BLANK;
				} else if (mNearbyRes.size() == 0) {
					tempStatus = FULL;
				} else {
					tempStatus = LOADED;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempStatus;
	}

	private void deleteCache() {
		try {
			// Deletes only the entries directly inside the profile folder and leaves the folder
			// itself.
			File imgFile = new File(Common.mCachePath + "/profile");
			if (imgFile.exists() && imgFile.isDirectory()) {
				File[] files = imgFile.listFiles();
				Common.logD("cache size=" + files.length);
				for (File file : files) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNearby() {
		mMainHandler.sendEmptyMessage(SHOW);
	}

	public void showClientList() {
		Common.logD("NearBy", "Start load data and init view.");
		Common.logD("NearBy", "isFirst value is --->" + isFirst);
		// Only the first display after init, config or logout queues a header reload; later
		// displays reuse the current list.
		if (isFirst) {
			mState = mHeaderFresh;
			Message msg1 = mNearbySubHandler.obtainMessage();
			msg1.what = 0;
			mNearbySubHandler.sendMessage(msg1);
			isFirst = false;
		}
		isShowed = true;
		mClient.mNearbyRelLayout.setVisibility(View.VISIBLE);
		mClient.mBodyWebView.setVisibility(View.GONE);
		// Province 0 means no city was chosen, so the header shows the sort title instead of a
		// city name.
		if (mNearbyProvince == 0) {
			mClient.mViewManager.mViewJsInterface.callJs("bodyView",
					"$vHead.setSortTitle", mSortBy + "");
		} else {
			mClient.mViewManager.mViewJsInterface.callJs("bodyView",
					"$vHead.switchCityTitle", mNearbyProvince + "");
		}
	}

	public void hideNearby() {
		mMainHandler.sendEmptyMessage(HIDE);
	}

	public void resetState(boolean isMember) {
		// A header refresh redraws the adapter and completes the top indicator, and a footer
		// refresh completes only the bottom one; both then release the isRefresh guard.
		if (mState == mHeaderFresh) {
			mNearbyAdapter.notifyDataSetChanged();
			mNearbyListView.onRefreshComplete(true, false);
		} else if (mState == mFooterFresh) {
			mNearbyListView.onRefreshComplete(false, false);
		}
		mState = mIdle;
		isRefresh = false;
	}

	public void refreshData() {
		mState = mHeaderFresh;
		Message msg = mNearbySubHandler.obtainMessage();
		msg.what = 0;
		mNearbySubHandler.sendMessage(msg);
	}

	public void initView() {
		Common.logD("NearBy", "initView() method called!");
		// Network work is done on this dedicated looper so the UI thread is not blocked; MyHandler
		// must exist before any load request is posted.
		HandlerThread mNearbyHandlerThread = new HandlerThread("nearby");
		mNearbyHandlerThread.start();
		mNearbySubHandler = new MyHandler(mNearbyHandlerThread.getLooper());
		mNearbyListView = (NearbyView) mClient.mNearbyRelLayout
				.findViewById(R.id.mNearbyListView);
		mNearbyListView
				.setOnRefreshListener(new NearbyView.OnRefreshListener() {
					@Override
					public void onRefresh(int which) {
						Common.logD("NearBy", "onRefresh() method called!");
						// Index 0 is a pull-down (header) refresh; any other value loads the next
						// page.
						if (which == 0) {
							mState = mHeaderFresh;
						} else {
							mState = mFooterFresh;
							// For the matching vip/sex values, paging stops at mClient.vip_page:
							// the refresh indicator is reset through MEMBER and the upgrade dialog
							// is shown instead of a request.
							if (curPage == mClient.vip_page && mClient.vip == 0
									&& mClient.sex == 1) {
								mMainHandler.sendEmptyMessage(MEMBER);
								formal.show();
								return;
							}
						}
						mNearbySubHandler.sendEmptyMessage(0);
					}
				});
		mNearbyListView.setOnItemClickListener(this);
		// Cached rows are added before the adapter is created, so the list shows old data until
		// the first network load replaces it.
		initOldData();
		mNearbyAdapter = new NearbyAdapter(mClient, mNearbyData,
				mNearbyListView);
		mNearbyListView.setAdapter(mNearbyAdapter);
		initDialog();
	}

	private void initOldData() {
		try {
			String mData;
			File mDatFile = new File(mClient.getCacheDir(), "jjdd.dat");
			if (mDatFile.exists()) {
				mData = JSONUtil.convertStreamToString(new FileInputStream(
						mDatFile));
				mNearbyRes = JSONUtil.stringToOldArrayList(mData);
				mNearbyData.addAll(mNearbyRes);
				Common.logD("NearBy", "Nearby data size is ----->"
						+ mNearbyData.size());
			} else {
				Common.logD("NearBy", "mNearbyData not exist");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void logout() {
		Message msg = mMainHandler.obtainMessage();
		msg.what = CONFIG;
		// arg2 is 0 only when a load has already happened, which is the only case in which the
		// CONFIG handler clears the list; arg1 stays 0, so video auth is switched off.
		msg.arg2 = isFirst ? 1 : 0;
		mMainHandler.sendMessage(msg);
		File file = new File(mClient.getCacheDir(), "jjdd.dat");
		if (file.exists()) {
			file.delete();
		}
		isFirst = true;
		curPage = 1;
		filter = 0;
		mNearbyProvince = 0;
		mClient.mFilter.province = 0;
		mClient.mFilter.sortWhich = 1;
	}

	private void initDialog() {
		memberLayout = (RelativeLayout) LayoutInflater.from(mClient).inflate(R.layout.nearby_member, null);
		member_cancel = (TextView) memberLayout.findViewById(R.id.nearby_member_cancel);
		member_way1 = (TextView) memberLayout.findViewById(R.id.nearby_member_way1);
		member_way2 = (TextView) memberLayout.findViewById(R.id.nearby_member_way2);
		member_cancel.setOnClickListener(this);
		member_way1.setOnClickListener(this);
		// Default upgrade text; showFilter rewrites both lines with server-supplied counts before
		// showing the dialog.
		Spanned way1 = Html.fromHtml("<FONT color='#666666'>方法一：</FONT><FONT color='#FF0000'>10颗</FONT><FONT color='#000000'>红豆升级为正式会员</FONT>");
		member_way1.setText(way1);
		member_way2.setOnClickListener(this);
		Spanned way2 = Html.fromHtml("<FONT color='#666666'>方法二：</FONT><FONT color='#000000'>推荐</FONT><FONT color='#FF0000'>1位</FONT><FONT color='#000000'>好友正式加入即<br/>为正式会员</FONT>");
		member_way2.setText(way2);
		formal = new Dialog(mClient, R.style.dialog);
		android.view.WindowManager.LayoutParams lp = formal.getWindow().getAttributes();
		// Dims the background only slightly and blurs what is behind the dialog.
		lp.dimAmount=0.1f; //0.0-1.0  
		formal.getWindow().setAttributes(lp);
		formal.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		formal.setContentView(memberLayout);
	}

	public void config(int isShowVideoauth, int isShowDis) {
		Common.logD("NearBy", "config() nearby method called!");
		Message msg = mMainHandler.obtainMessage();
		msg.what = CONFIG;
		Common.logD("NearBy", "isShowVideoauth value is --->" + isShowVideoauth);
		msg.arg1 = isShowVideoauth;
		// The handler runs later on the main thread, so the old isFirst is passed in arg2 before
		// being reset below.
		msg.arg2 = isFirst ? 1 : 0;
		mMainHandler.sendMessage(msg);
		isFirst = true;
		curPage = 1;
		mNearbyProvince = 0;
		Common.logD("NearBy", "isShowDis value is --->" + isShowDis);
		// The value passed as isShowDis is used directly as the sort mode.
		mSortBy = isShowDis;
	}

	// 选择城市
	public void showNearbyCity(int which) {
		tempCity = mNearbyProvince;
		mNearbyProvince = which;
		resetData(CHOOSECITY);
	}

	// 切换排序方式
	public void showSort(int sortWhich) {
		tempShowDis = mSortBy;
		mSortBy = sortWhich;
		resetData(SORTNEARBY);
	}

	// 选择扩展筛选条件
	public void showFilter(String exp, JSONObject jsonObject) {
		try {
			int isMember = jsonObject.getInt("is_member");
			// Free filters (is_member 0) apply to anyone; member-only filters apply only when
			// mClient.vip is 1, otherwise the upgrade dialog is filled with card_num, invite_num
			// and title.
			if (isMember == 0 || (isMember == 1 && mClient.vip == 1)) {
				tempExp = this.exp;
				Common.logD("tempExp=" + tempExp);
				this.exp = exp;
				Common.logD("exp=" + exp);
				resetData(CHOOSEEXP);
			} else {
				mMainHandler.sendEmptyMessage(MEMBER);
				Spanned way1 = Html.fromHtml("<FONT color='#666666'>方法一：</FONT><FONT color='#FF0000'>"
						+ jsonObject.getString("card_num")
						+ "</FONT><FONT color='#000000'>红豆升级为正式会员</FONT>");
				member_way1.setText(way1);
				member_way2.setOnClickListener(this);
				Spanned way2 = Html.fromHtml("<FONT color='#666666'>方法二：</FONT><FONT color='#000000'>推荐</FONT><FONT color='#FF0000'>"
						+ jsonObject.getString("invite_num")
						+ "</FONT><FONT color='#000000'>好友正式加入即<br/>为正式会员</FONT>");
				member_way2.setText(way2);
				member_cancel.setText(jsonObject.getString("title"));
				formal.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void resetData(int choosecity) {
		mState = mHeaderFresh;
		Message msg = mNearbySubHandler.obtainMessage();
		msg.what = 0;
		// arg1 1 makes the worker show the loading dialog; arg2 names which setting to roll back
		// if the load fails.
		msg.arg1 = 1;
		msg.arg2 = choosecity;
		mNearbySubHandler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// When the video-auth row is shown it sits at position 1 and the user rows begin one
			// position later, hence position - 2 below instead of position - 1.
			if (position == 1 && isShowVideoAuth) {
				if (mClient.vip == 0) {
					member_cancel.setText("视频认证：通过与客服人员进行视频连接，保障用户照片真实性！");
					formal.show();
				} else {
					// 视频认证
					filter = mNearbyAdapter.showVideoAuth();
					mState = mHeaderFresh;
					Message msg = mNearbySubHandler.obtainMessage();
					msg.what = 0;
					msg.arg1 = 1;
					msg.arg2 = VIDEOAUTH;
					mNearbySubHandler.sendMessage(msg);
				}
			} else {
				Common.logD("Photo", "isShowVideoAuth value is --->"
						+ isShowVideoAuth);
				// 跳转到个人信息
				if (isShowVideoAuth) {
					goUrl(mClient.HOST_URL + "/"
							+ mNearbyData.get(position - 2).getString("uid"));
				} else {
					goUrl(mClient.HOST_URL + "/"
							+ mNearbyData.get(position - 1).getString("uid"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goUrl(String url) {
		mClient.onStartShowingPleaseWait(url, false);
		mClient.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 视频认证
		case R.id.nearby_video:
			if (mClient.vip == 0) {
				member_cancel.setText("视频认证：通过与客服人员进行视频连接，保障用户照片真实性！");
				formal.show();
			} else {
				// Reloads from the first page with the loading dialog but no rollback kind in
				// arg2.
				curPage = 1;
				mState = mHeaderFresh;
				Message msg = mNearbySubHandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = 1;
				mNearbySubHandler.sendMessage(msg);
			}
			break;
		case R.id.nearby_member_cancel:
			formal.cancel();
			break;
		case R.id.nearby_member_way1:
			formal.cancel();
			// Both upgrade options close the dialog before loading a page in the main web view.
			goUrl(mClient.HOST_URL+"/pay/update_member");
			break;
		case R.id.nearby_member_way2:
			formal.cancel();
			goUrl(mClient.HOST_URL+"/other/invite");
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main looper and is the only place where the list data and views are changed
	 * after a load.
	 */
	public class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				// ERROR, FULL and BLANK all end the refresh animation and differ only in the toast
				// they show.
				case ERROR:
					resetState(true);
					DialogManager.getInstance(mClient).showShortToast(R.string.neterror);
					break;

				case LOADED:
					// A header load replaces the whole list, while a footer load appends only rows
					// whose uid is not yet present.
					if (mState == mHeaderFresh) {
						if (mNearbyData.size() > 0) {
							mNearbyData.clear();
						}
						mNearbyData.addAll(mNearbyRes);
						mNearbyAdapter.notifyDataSetChanged();
						mNearbyListView.onRefreshComplete(true, true);
						for (int i = 0; i < mNearbyData.size(); i++) {
							face = mNearbyData.get(i).getString("face");
							// The image cache key is the part of the face URL from the last slash
							// up to the last dot, e.g. "a/b/x.jpg" gives "/x"; the row index is
							// shifted by one when the video-auth row occupies a slot.
							ImageUtil.getCachedImg(
									mClient,
									face.substring(face.lastIndexOf("/"),
											face.lastIndexOf(".")),
									face,
									mNearbyData.get(i).getInt("sex") == 1 ? R.drawable.nearby_avatar_male : R.drawable.nearby_avatar_female,
									isShowVideoAuth ? i + 1 : i,
									new ImageUtil.ImageDownloadTask.ImgResultHandler() {
										@Override
										public void onHandleResult(Bitmap result, String id, 
												ArrayList<String> refreshTags) {
											new ImageUtil.ImageViewRefreshTask(result, mClient).execute(mNearbyListView, refreshTags);
										}
									});
						}
					} else if (mState == mFooterFresh) {
						int i = 0;
						for (i = 0; i < mNearbyRes.size(); i++) {
							boolean isRepeat = false;
							// Linear scan per new row, so appending n rows to m existing rows
							// costs n times m uid comparisons.
							for (int j = 0; j < mNearbyData.size(); j++) {
								try {
									if (mNearbyData
											.get(j)
											.getString("uid")
											.equals(mNearbyRes.get(i).getString(
													"uid"))) {
										isRepeat = true;
										break;
									}
								} catch (JSONException e) {

								}
							}
							if (!isRepeat) {
								mNearbyData.add(mNearbyRes.get(i));
								face = mNearbyRes.get(i).getString("face");
								ImageUtil.getCachedImg(
										mClient,
										face.substring(face.lastIndexOf("/"),
												face.lastIndexOf(".")),
										face,
										mNearbyRes.get(i).getInt("sex") == 1 ? R.drawable.nearby_avatar_male : R.drawable.nearby_avatar_female,
										isShowVideoAuth ? mNearbyData.size() : mNearbyData.size() - 1,
										new ImageUtil.ImageDownloadTask.ImgResultHandler() {
											@Override
											public void onHandleResult(
													Bitmap result,
													String id,
													ArrayList<String> refreshTags) {
												new ImageUtil.ImageViewRefreshTask(result,
														mClient).execute(
														mNearbyListView, refreshTags);
											}
										});
							}
						}
						mNearbyAdapter.notifyDataSetChanged();
						mNearbyListView.onRefreshComplete(false, true);
					}
					// Clearing the guard here lets the next what-0 request on the worker proceed.
					isRefresh = false;
					mState = mIdle;
					break;
					
				case DIALOG:
					DialogManager.getInstance(mClient).showLoadingDialog(mClient);
					break;
					
				case HIDEDIALOG:
					DialogManager.getInstance(mClient).hideLoadingDialog();
					break;
					
				case FULL:
					resetState(true);
					DialogManager.getInstance(mClient).showShortToast(R.string.netfull);
					break;
					
				case BLANK:
					resetState(true);
					DialogManager.getInstance(mClient).showShortToast(R.string.netblank);
					break;
					
				case INIT:
					initView();
					break;
					
				case HIDE:
					Common.logD("mClient.mNearbyLayout.setVisibility(View.GONE);");
					mClient.mNearbyRelLayout.setVisibility(View.GONE);
					if (isShowed) {
						isShowed = false;
					}
					mClient.mBodyWebView.setVisibility(View.VISIBLE);
					break;
					
				case SHOW:
					showClientList();
					break;
					
				case CONFIG:
					// The list is cleared only when a load had already taken place; the adapter
					// then redraws with the new video-auth setting.
					if (msg.arg2 == 0 && mNearbyData != null && mNearbyData.size() > 0) {
						mNearbyData.clear();
					}
					isFirst = true;
					isShowVideoAuth = mNearbyAdapter.isShowVideoAuth(msg.arg1 == 1 ? true : false);
					mNearbyAdapter.isShowAuth = true;
					mNearbyAdapter.notifyDataSetChanged();
					mNearbyListView.onRefreshComplete(true, true);
					break;
					
				case MEMBER:
					resetState(false);
					break;
					
				case ROLLBACK:
					filter = mNearbyAdapter.showVideoAuth();
					break;
					
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the "nearby" HandlerThread; what 0 starts a request, what 1 performs it and SAVE
	 * persists the list and ends the thread.
	 */
	public class MyHandler extends Handler {
		private int mResponseStatus;

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (this) {
				switch (msg.what) {
				case 0:// 请求数据
					Common.logD("NearBy", "Start to load nearby data list.");
					Common.logD("NearBy", "isRefresh value is --->" + isRefresh);
					// isRefresh rejects new requests while one is in flight; MainHandler clears it
					// when the result arrives.
					if (!isRefresh) {
						isRefresh = true;
						if (msg.arg1 == 1) {
							mMainHandler.sendEmptyMessage(DIALOG);
						}
						Common.logD("NearBy", "mState value is --->" + mState);
						Common.logD("NearBy", "mHeaderFresh value is --->" + mHeaderFresh);
						if (mState == mHeaderFresh) {
							// Distance sorting hands off to mClient.lbsHandler with what 2 and the
							// same arg2 instead of fetching directly.
							Message msg1 = mClient.lbsHandler.obtainMessage();
							msg1.arg2 = msg.arg2;
							Common.logD("NearBy", "msg.arg2 value is --->" + msg.arg2);
							msg1.what = 2;
							if (mSortBy == Common.SORT_BY_DISTANCE) {
								mClient.lbsHandler.sendMessage(msg1);
							} else {
								Message msg2 = obtainMessage();
								msg2.what = 1;
								msg2.arg2 = msg.arg2;
								sendMessage(msg2);
							}
						} else if (mState == mFooterFresh) {
							Message msg2 = obtainMessage();
							msg2.what = 1;
							msg2.arg2 = msg.arg2;
							// Footer loads wait 2000 ms before fetching.
							sendMessageDelayed(msg2, 2000);
						}
					}
					break;
					
				case 1:// 处理网络请求
					Common.logD("NearBy", "msg.arg2 value is --->" + msg.arg2);
					mResponseStatus = getNearbyData();
					// On any result other than LOADED, the setting named by arg2 is rolled back
					// and the page number restored.
					if (mResponseStatus != LOADED) {
						if (msg.arg2 == CHOOSECITY) {
							mNearbyProvince = tempCity;
						} else if (msg.arg2 == SORTNEARBY) {
							mSortBy = tempShowDis;
						} else if (msg.arg2 == CHOOSEEXP) {
							exp = tempExp;
						} else if (msg.arg2 == VIDEOAUTH) {
							mMainHandler.sendEmptyMessage(ROLLBACK);
						}
						curPage = tempPage;
					} else {
						if (msg.arg2 == CHOOSECITY) {
							// Only a successful city or sort change updates the web header title
							// and the shared mClient.mFilter values.
							mClient.mViewManager.mViewJsInterface.callJs(
									"bodyView", "$vHead.switchCityTitle",
									mNearbyProvince + "");
							mClient.mFilter.province = mNearbyProvince;
						} else if (msg.arg2 == SORTNEARBY) {
							mClient.mViewManager.mViewJsInterface.callJs(
									"bodyView", "$vHead.setSortTitle", mSortBy
											+ "");
							mClient.mFilter.province = mNearbyProvince;
							mClient.mFilter.sortWhich = mSortBy;
						}
					}
					// Dialog hiding is sent before the status so it happens first, since both go
					// to the same looper in order.
					mMainHandler.sendEmptyMessage(HIDEDIALOG);
					mMainHandler.sendEmptyMessage(mResponseStatus);
					break;
					
				case SAVE:// 刷新缓存
					try {
						File cacheFlag = new File(Common.mCachePath + "/.flag1");
						if (!cacheFlag.exists()) {
							cacheFlag.mkdirs();
							deleteCache();
						} else {
							// 604800000 ms is seven days (7 × 24 × 3600 × 1000), so profile images
							// are cleared at most once a week, timed by the flag folder's
							// modification date.
							if (System.currentTimeMillis() - cacheFlag.lastModified() > 604800000) {
								deleteCache();
								cacheFlag.setLastModified(System
										.currentTimeMillis());
							}
						}
						// An empty list writes nothing, leaving any older jjdd.dat in place.
						if (mNearbyData != null && mNearbyData.size() > 0) {
							// 附近缓存保存成文件
							Common.logD("nearby add cache " + mNearbyData.size());
							JSONArray jsonArray = new JSONArray();
							for (JSONObject jsonObject : mNearbyData) {
								jsonArray.put(jsonObject);
							}
							File file = new File(mClient.getCacheDir(),
									"jjdd.dat");
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
							FileOutputStream fos = new FileOutputStream(file);
							fos.write(jsonArray.toString().getBytes());
							fos.flush();
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Quitting here means close() ends the worker thread; a new init() is needed
					// to create another one.
					getLooper().quit();
					break;
					
				default:
					break;
				}
			}
		}
	}

}
