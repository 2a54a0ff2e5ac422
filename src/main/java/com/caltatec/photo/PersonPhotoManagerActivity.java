/*
 * Shows a full-screen photo viewer on top of the client's root layout. It fetches an album page as
 * JSON, or rebuilds one from the local database cache, and slides between two ImageViewTouch views
 * to change photos. PhotoHandler runs on the main looper and is the entry point: message 0
 * attaches the view and starts LoadDataTask, whose result returns as message 12 to initPhoto. The
 * paging and group tasks call initData in the background, then call loadNextImgs or loadCurrImgs
 * on the UI thread. Fields such as mPhotoIndex, mPhotoPaging and mPhotoCurrImg are shared by the
 * background tasks and the UI thread with no locking.
 */
package com.caltatec.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.db.XmlDB;
import com.caltatec.manager.DialogManager;
import com.caltatec.photo.domian.GroupListEntry;
import com.caltatec.photo.domian.PhotoEntry;
import com.caltatec.photo.library.ImageViewTouch;
import com.caltatec.photo.net.PhotoManager;
import com.caltatec.util.HttpUtil;
import com.caltatec.util.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a plain object, not an Activity subclass. It keeps the JJDDClient it is given, and every
 * inflate, resource lookup and system service call goes through mClient.
 */
public class PersonPhotoManagerActivity {
	public RelativeLayout mPhotoMainRelLayout,mPhotoTopRelLayout,mPhotoBottomRelLayout;
	private Button mPhotoBackBtn,mPhotoSaveBtn,mPhotoQuickComBtn,mPhotoLocalSaveBtn,mPhotoCancelBtn,mPhotoMore;
	private LinearLayout mPhotoMenuLinLayout;
	public LinearLayout mPhotoDesLinLayout;
	private Animation menuShowAnimation = null,menuHideAnimation = null;
	public JJDDClient mClient;
	public int mFilter;
	
	/**
	 * This is the photo's position within the current group, taken from the "numPhoto" bundle
	 * value. initData turns it into an entry of the loaded page by taking it modulo
	 * mPhotoPaginSize.
	 */
	public int mPhotoIndex = 0;
	public int mPhotoTotalNums = 0;
	/**
	 * One drawable serves as the background of three layouts, so the alpha that findView sets
	 * applies to all of them.
	 */
	Drawable ico =null;
	
	private int mUid;
	public int mPhotoSex;
	public TextView mBarTitle,mPhotoInviteTxtView,mPhotoDesTxtView;
	public PhotoManager mPhotoManager;
	public ImageView mPhotoReportImgView;
	public Button mPhotoInputComBtn;
	public ImageViewTouch mPhotoCurrImgView;
	public ImageViewTouch mPhotoNextImgView;
	public RelativeLayout mPhotoHeadDesRelLayout;
	public String mPhotoAlbumTitle;
	public String mPhotoCurrPhotoTitle;
	public JSONArray mPhotoAllImgs;
	public JSONArray mPhotoGroupIdList;
	private JSONObject mPhotoCurrImg;
    public int  mPhotoTotalPaging;//总分页
    /**
     * Pages are numbered from 1. LoadDataTask derives the page from the index as index/100+1, so
     * index 0 to 99 gives page 1 and index 150 gives page 2.
     */
    public int mPhotoPaging = 1;//分页
    public int mPhotoPaginSize = 100;//分页大小
    public int mPhotoCurrGroupTotal;	
    private JSONObject mTotalPhotosJson,mPhotoUserDataJson;
    /**
     * mGroupId is the id of the group being viewed. mPhotoGroupIdTotal is the length of the group
     * list, and getGroupId uses it as the modulus when it wraps group positions.
     */
    public int mGroupId,mPhotoGroupIdTotal;/*纪录组数组，所有相册组数量*/
    public PhotoHandler pHandler;
    public View mPhotoRootView;
    
    /**
     * These are the quick comment texts from resources. QuickCommitTask reads entry arg1-1, so tip
     * number n is stored at n-1.
     */
    private String []mQuickComTips;
    
    private String mCookie;
    public int mPhotoCurrGroupIndex = 0;
    public int mPhotoGroupIndex = 0;//记录当前浏览组位置，在组之间跳转
    AlertDialog.Builder alert;
    TranslateAnimation mShowAction;/*controls移动动画*/
    /**
     * isPhotoImageLoadeFinish is cleared at the start of each slide. The outgoing animation's end
     * callback copies the bitmap to the other view only if this flag has been set true by then.
     * isPhotoAnimFinish is false while that animation runs.
     */
    public boolean isLeft,isPhotoFisrtInit=true,isPhotoImageLoadeFinish=false,isPhotoAnimFinish=false;/*左右滑动需控制第一次初始化动画，及网络请求异步控制，及动画控制判定等*/
    private boolean isHaveNet=false;
    public boolean isCache;
    /**
     * The alert's buttons set this flag. PhotoHandler message 5 reads it to choose between a quick
     * comment and a normal comment, then clears it.
     */
    boolean quickCi;
    /**
     * When mIsHide is true, hide and showControl leave the bottom bar alone. When mIsNoContent is
     * true, they leave the description layout alone, because the photo has no text.
     */
    public boolean isShowQuickComm,mIsHide,mIsNoContent,mIsLoad;
    public PhotoEntry mPhotoImgViewEntry;//标识相册对象
    public PhotoManager.AsyncImageLoader asyncImage;
    public int showOrHideView = 0;
    public SendCommitActivity mPhotoCommentView;
    /**
     * This holds the last quick comment text chosen. QuickCommitTask sends it again when it is
     * started with 0.
     */
    String quickContent;
    /**
     * A reply with stat 5 fills this with uid and pay_card. The alert's positive button passes it
     * to the web view as JSON.
     */
    JSONObject quickCommit = new JSONObject();
    public Bundle mPhotoAllDataBundle;
    public PointF point = new PointF();
    
    /**
     * This is the background thread whose looper PhotoFetch runs on, so prefetchImage calls stay
     * off the main thread.
     */
    public HandlerThread photoFetchHandler;
    public PhotoFetch photoFetch;
    public boolean mShowControl = true;
    InputMethodManager imm;
    
    
	/**
	 * The order matters here. ico must be loaded before findView sets it as a background, and
	 * findView must run before setListener and the two initData calls, because both use the views
	 * it looks up.
	 */
	public PersonPhotoManagerActivity(final JJDDClient context) {
		super();
		this.mClient = context;
		this.mQuickComTips = mClient.getResources().getStringArray(R.array.mQuickCommentTips);
		// The cookie is read once, here. The invite and comment requests reuse this value for the
		// life of the object.
		this.mCookie = XmlDB.getInstance(context).getKeyStringValue(Common.COOKIE_KEY, "");
		mPhotoManager = new PhotoManager(mClient,mClient.HOST_URL);
		imm = (InputMethodManager)this.mClient.getSystemService(context.INPUT_METHOD_SERVICE);
		// The handler is bound to the main looper, so its handleMessage can touch views even when
		// a message is sent from another thread.
		pHandler = new PhotoHandler(this.mClient.getMainLooper()); 
		// AsyncImageLoader is an inner class of PhotoManager, so it has to be created through the
		// mPhotoManager instance.
		asyncImage = mPhotoManager.new AsyncImageLoader(this.mClient);
		initAlertDialog();
		ico = this.mClient.getResources().getDrawable(R.drawable.black_bg);
		photoFetchHandler = new HandlerThread("photo");
		photoFetchHandler.start();
		photoFetch = new PhotoFetch(photoFetchHandler.getLooper());
		findView();
		setListener();
		/*
		 * 在控制器中初始化两个view，接管中控制，图片操作。
		 */
		mPhotoCurrImgView.initData(mPhotoLocalSaveBtn, this,mBarTitle,mPhotoDesTxtView,mPhotoManager,mPhotoDesLinLayout);
		mPhotoNextImgView.initData(mPhotoLocalSaveBtn, this,mBarTitle,mPhotoDesTxtView,mPhotoManager,mPhotoDesLinLayout);
	}
	
	/**
	 * This overwrites the position and paging state in one call. It also sets isPhotoFisrtInit
	 * again, so the next loadCurrImgs makes the next view visible before animating it out.
	 */
	public void reSetInitPhotoInfo(int mPhotoTotalPaging, int mPhotoPaging, int mPhotoTotalNums,JSONObject mPhotoCurrImg,
			                   int mUid, int mGroupId, int mPhotoIndex, int mFilter,String mPhotoAlbumName) {
		this.mPhotoTotalPaging = mPhotoTotalPaging;
		this.mPhotoPaging = mPhotoPaging;
		this.mPhotoTotalNums = mPhotoTotalNums;
		this.mPhotoCurrImg = mPhotoCurrImg;
		this.mUid = mUid;
		this.mGroupId = mGroupId;
		this.mPhotoIndex = mPhotoIndex;
		this.mFilter = mFilter;
		this.isPhotoFisrtInit = true;
	}
	
	//警告，就是确认跳转的警告窗
		public void initAlertDialog(){
			alert = new AlertDialog.Builder(this.mClient);
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// quickCi is set before the JS call so that message 5, which follows the
					// payment flow, submits the quick comment again rather than a typed one.
					quickCi = true;
					dialog.dismiss();
					//快速评论
					mClient.mViewManager.mViewJsInterface.callJs("bodyView",
							"$gChat.albumCommentPay", quickCommit.toString());
				}

			});
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					quickCi = false;
					dialog.dismiss();
				}
			});
		}
	
	/**
	 * 加载下一张图片
 */
	public void loadNextImgs(){
		mPhotoNextImgView.setImageBitmap(null);//置空
		isPhotoImageLoadeFinish = false;
		mPhotoCurrImgView.mCurrentScaleFactor = 2f;
		mPhotoNextImgView.mCurrentScaleFactor = 2f;
		Common.logD("Photo","loadNextImgs method called");
		mPhotoCurrImgView.clearAnimation();
		mPhotoNextImgView.clearAnimation();
		// On the first slide, only the flag is cleared here. loadCurrImgs, by contrast, also makes
		// the next view visible in this case.
		if(isPhotoFisrtInit) {
			isPhotoFisrtInit = false;
		}
		mPhotoNextImgView.showImgPhoto(mPhotoNextImgView);
		
		Animation right_in = AnimationUtils.loadAnimation(mClient,R.anim.push_right_in);
		Animation left_out = AnimationUtils.loadAnimation(mClient,R.anim.push_left_out);

		// The listener is attached only to the outgoing animation, so the end-of-slide work runs
		// once per slide.
		left_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Common.logD("test","imageLoaded loadNextImgs is called...start");
				isPhotoAnimFinish = false;
				// Both views are centred as the slide begins, so any zoom or pan from the last
				// photo is dropped.
				mPhotoCurrImgView.center(true, true);/*每次将要显示的图片置中*/
				mPhotoNextImgView.center(true, true);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				mPhotoCurrImgView.mCurrentScaleFactor = 1f;
				mPhotoNextImgView.mCurrentScaleFactor = 1f;
				isPhotoAnimFinish = true;
				if(isPhotoImageLoadeFinish) {/*判断是否适合设置view图片*/
				/*更新另外一个view显示内容*/
					mPhotoCurrImgView.setImageBitmapReset(mPhotoNextImgView.getDisplayBitmap().getBitmap(), 0, true);
					mPhotoCurrImgView.center(true, true);
				}
				Common.logD("test","imageLoaded loadNextImgs is called...end");
				Common.logD("Photo","display="+mPhotoNextImgView.getDisplayBitmap().getBitmap());		
				mPhotoCurrImgView.setVisibility(View.GONE);
			}
		});
		// startAnimation runs the outgoing animation at once. setAnimation only attaches the
		// incoming one, which starts when the view is drawn after it becomes VISIBLE.
		mPhotoCurrImgView.startAnimation(left_out);
		mPhotoNextImgView.setAnimation(right_in);
		mPhotoNextImgView.setVisibility(View.VISIBLE);

	}
	/**
	 * 加载当前图片 
	 * */
	public void loadCurrImgs(){
		Common.logD("Photo","loadCurrImgs method called");
		mPhotoCurrImgView.mCurrentScaleFactor = 2f;
		mPhotoNextImgView.mCurrentScaleFactor = 2f;
		mPhotoCurrImgView.setImageBitmap(null);
		isPhotoImageLoadeFinish = false;
		mPhotoCurrImgView.clearAnimation();
		mPhotoNextImgView.clearAnimation();
		mPhotoCurrImgView.showImgPhoto(mPhotoCurrImgView);
		/*动画效果*/
		Animation left_in = AnimationUtils.loadAnimation(mClient,R.anim.push_left_in);
		Animation right_out = AnimationUtils.loadAnimation(mClient,R.anim.push_right_out);

		right_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Common.logD("test","imageLoaded loadCurrImgs is called...start");
				isPhotoAnimFinish = false;
				mPhotoNextImgView.center(true, true);
				mPhotoCurrImgView.center(true, true);/*每次将要显示的图片置中*/
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				isPhotoAnimFinish = true;
				mPhotoCurrImgView.mCurrentScaleFactor = 1f;
				mPhotoNextImgView.mCurrentScaleFactor = 1f;
				if(isPhotoImageLoadeFinish) {
					mPhotoNextImgView.setImageBitmapReset(mPhotoCurrImgView.getDisplayBitmap().getBitmap(), 0, true);
					mPhotoNextImgView.center(true, true);
				}
				Common.logD("test","imageLoaded loadCurrImgs is called...end");
				mPhotoNextImgView.setVisibility(View.GONE);
			}
		});

		// On the first call the next view may never have been shown, so it is made visible first
		// and the outgoing animation has something to draw.
		if(isPhotoFisrtInit) {
			mPhotoNextImgView.setVisibility(View.VISIBLE);
			isPhotoFisrtInit = false;
		}
		mPhotoNextImgView.startAnimation(right_out);
		mPhotoCurrImgView.setAnimation(left_in);
        mPhotoCurrImgView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the position of groupId in the array, or 0 when no entry matches. If several entries
	 * match, the last one wins. It also sets the group count, the group title and isShowQuickComm,
	 * and writes every group to the database. For example, with groups [7, 9] and groupId 9 it
	 * returns 1.
	 */
	public int getGroupIdIndex(JSONArray mPhotoGroupIds,int groupId) {
		int groupIdArray = 0;
		mPhotoGroupIdTotal = mPhotoGroupIds.length();
		/*save the photo groupId list within sqlite*/
		for(int i=0;i<mPhotoGroupIdTotal;i++) {
			JSONObject groupObj;
			// A JSONException in one entry skips the rest of that entry only; the loop moves on to
			// the next group.
			try {
				groupObj = mPhotoGroupIds.getJSONObject(i);
				if(groupObj.getInt("group_id") == groupId) {
					groupIdArray = i;
					mPhotoCurrPhotoTitle = groupObj.getString("group_name");
					isShowQuickComm = groupObj.getBoolean("isShowQuickCommint");
				}
				GroupListEntry entry = new GroupListEntry();
				entry.groupId = groupObj.getInt("group_id");
				entry.groupName = groupObj.getString("group_name");
				entry.isShowQuickComm = groupObj.getBoolean("isShowQuickCommint");
				entry.photoGroupTotal = mPhotoGroupIdTotal;
				entry.uId = mUid;
				entry.groupCurrNum = groupObj.getInt("photo_count");
				Common.logD("Photo","save mUid="+mUid);
				// Each group row is keyed by its group_id and stamped with the current mUid.
				// getGroupList later reads the rows back by u_id when the viewer works offline.
				mClient.photoContentProvide.mDbPhoto.insertOrReplaceGroup(entry, new String[] {Integer.toString(entry.groupId)});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupIdArray;
	}
	
	
	/**
	 * 解析服务器端返回json并显示第一张相册图片
	 * @return 
	 */
	public int initData(int uId, int groupId, int numPhoto,int filter,String photoContent){
		int isOK = 0;
		this.mUid = uId;
		try{	
			Common.logD("Photo","mPhotoPaging list="+mPhotoPaging+"--gourpuId="+groupId);
			// The page requested is the current mPhotoPaging field, not a value computed from
			// numPhoto, so callers must set mPhotoPaging first.
			mTotalPhotosJson = mPhotoManager.getImageList(this.mUid,groupId,filter,mPhotoPaging,mPhotoPaginSize); 
			if(mTotalPhotosJson == null) {
				DialogManager.getInstance(mClient).showLongToast(mClient.getString(R.string.neterror));
				isOK = 0;
			}else {
				mPhotoGroupIdList = mTotalPhotosJson.getJSONArray("group_list");
				mPhotoGroupIndex = getGroupIdIndex(mPhotoGroupIdList,groupId);/*得到当前浏览组的下标*/
				
				mPhotoUserDataJson = mTotalPhotosJson.getJSONObject("userdata");
				mPhotoTotalNums = mPhotoUserDataJson.getInt("photo_count");
				mPhotoCurrGroupTotal = mPhotoTotalNums;
				// This rounds up. 250 photos give 250/100 = 2 with remainder 50, so 3 pages; 200
				// give exactly 2; 0 gives 0.
				mPhotoTotalPaging = mPhotoTotalNums/mPhotoPaginSize;
				if(mPhotoTotalNums%mPhotoPaginSize != 0) {/*有余数，分页加1*/
					mPhotoTotalPaging = mPhotoTotalPaging+1;
				}
				Common.logD("Photo","mPhotoTotalPaging="+mPhotoTotalPaging);
				Common.logD("Photo","The number of one album --->"+mPhotoTotalNums);
				mPhotoSex = mPhotoUserDataJson.getInt("sex");
				mPhotoAllImgs = mTotalPhotosJson.getJSONArray("photo_list");	
				Common.logD("Photo",mPhotoAllImgs.toString());
				Common.logD("Photo","The photo number is --->"+mPhotoAllImgs.length());
				
				// A group with one photo always uses entry 0, whatever index was asked for.
				if(mPhotoTotalNums == 1) {
					numPhoto = 0;
					mPhotoIndex = 0;
				}
				// The modulo picks the entry within the loaded page; index 249 on page 3 gives
				// entry 49. A negative remainder falls back to 0. Parsing the entry's text makes a
				// new object, so later changes to mPhotoCurrImg leave mPhotoAllImgs as it was.
				mPhotoCurrImg = new JSONObject(mPhotoAllImgs.get(numPhoto%mPhotoPaginSize < 0 ? 0 : numPhoto%mPhotoPaginSize).toString());
				// These ids on the PhotoManager are the ones the comment, report and quick comment
				// actions send.
				mPhotoManager.pId = mPhotoCurrImg.getInt("photo_id");
				mPhotoManager.uId = mPhotoCurrImg.getInt("uid");
				isOK = 1;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return isOK;
	}
	
	/**
	 * 快速评论，对提示数组中的数值进行判断。
	 */
	public void quickCommitMethod() {
		try {
			QuickCommitTask quickTask = new QuickCommitTask();
			quickTask.execute(new Integer[]{0});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inflates the layout once per instance. The top bar's height is copied from the head web
	 * view, which reports 0 if it has not been laid out yet.
	 */
	public void findView() {
		mPhotoRootView = LayoutInflater.from(mClient).inflate(R.layout.person_photo, null);
		mPhotoMainRelLayout = (RelativeLayout)mPhotoRootView.findViewById(R.id.mPhotoMainRelLayout);
		mPhotoMainRelLayout.setBackgroundDrawable(ico);
		mPhotoTopRelLayout = (RelativeLayout)mPhotoRootView.findViewById(R.id.mPhotoTopRelLayout);
		mPhotoTopRelLayout.getLayoutParams().height = mClient.mHeadWebView.getHeight();
		mBarTitle = (TextView)mPhotoRootView.findViewById(R.id.mBarTitle);
		mPhotoBackBtn = (Button)mPhotoRootView.findViewById(R.id.mPhotoBackBtn);
		mPhotoBackBtn.setText(this.mClient.getString(R.string.mBack));
		mPhotoMore = (Button)mPhotoRootView.findViewById(R.id.mPhotoMore);
		mPhotoHeadDesRelLayout = (RelativeLayout)mPhotoRootView.findViewById(R.id.mPhotoHeadDesRelLayout);
		mPhotoHeadDesRelLayout.setBackgroundDrawable(ico);
		mPhotoInviteTxtView = (TextView)mPhotoRootView.findViewById(R.id.mPhotoInviteTxtView);
		mPhotoReportImgView = (ImageView)mPhotoRootView.findViewById(R.id.mPhotoReportImgView);
		mPhotoCurrImgView = (ImageViewTouch)mPhotoRootView.findViewById(R.id.mPhotoCurrImgView);
		mPhotoNextImgView = (ImageViewTouch)mPhotoRootView.findViewById(R.id.mPhotoNextImgView);
		mPhotoDesTxtView = (TextView)mPhotoRootView.findViewById(R.id.mPhotoDesTxtView);
		mPhotoDesLinLayout = (LinearLayout)mPhotoRootView.findViewById(R.id.mPhotoDesLinLayout);
		mPhotoDesLinLayout.setBackgroundDrawable(ico);
		mPhotoBottomRelLayout = (RelativeLayout)mPhotoRootView.findViewById(R.id.mPhotoBottomRelLayout);
		mPhotoSaveBtn = (Button)mPhotoRootView.findViewById(R.id.mPhotoSaveBtn);
		mPhotoInputComBtn = (Button)mPhotoRootView.findViewById(R.id.mPhotoInputComBtn);
		mPhotoQuickComBtn = (Button)mPhotoRootView.findViewById(R.id.mPhotoQuickComBtn);
		mPhotoMenuLinLayout = (LinearLayout)mPhotoRootView.findViewById(R.id.mPhotoMenuLinLayout);/*menu*/
		mPhotoMenuLinLayout.setClickable(true);
		mPhotoLocalSaveBtn = (Button)mPhotoMenuLinLayout.findViewById(R.id.mPhotoLocalSaveBtn);
		mPhotoCancelBtn = (Button)mPhotoMenuLinLayout.findViewById(R.id.mPhotoCancelBtn);
		// mutate gives this drawable its own state, so setting alpha 100 out of 255 does not
		// change other drawables loaded from the same resource.
		ico.mutate().setAlpha(100);
	}

	
	/**
	 * A single ButtonListener handles all nine clickable views and tells them apart by view id.
	 */
	public void setListener() {
		
		ButtonListener mListener = new ButtonListener();
		mPhotoInviteTxtView.setOnClickListener(mListener);
		mPhotoReportImgView.setOnClickListener(mListener);
		mPhotoInputComBtn.setOnClickListener(mListener);
		mPhotoBackBtn.setOnClickListener(mListener);
		mPhotoSaveBtn.setOnClickListener(mListener);
		mPhotoQuickComBtn.setOnClickListener(mListener);
		mPhotoCancelBtn.setOnClickListener(mListener);
		mPhotoLocalSaveBtn.setOnClickListener(mListener);
		mPhotoMore.setOnClickListener(mListener);
	}
	
	
	
	/**
	 * Runs the same AnimationSet on each control, following the same rules as hide and
	 * showControl. The bottom views are animated only when mIsHide is false, the description only
	 * when mIsNoContent is false, the header only when filter is not 1, and the menu only while it
	 * is visible.
	 */
	public void setAina(AnimationSet animationSet) {
		mPhotoTopRelLayout.startAnimation(animationSet);
		if(!mIsHide) {
			mPhotoBottomRelLayout.startAnimation(animationSet);
			mPhotoLocalSaveBtn.startAnimation(animationSet);
			mPhotoCancelBtn.startAnimation(animationSet);
			mPhotoSaveBtn.startAnimation(animationSet);
			mPhotoQuickComBtn.startAnimation(animationSet);
		}
		if(!mIsNoContent) {
			mPhotoDesLinLayout.startAnimation(animationSet);
			Common.logD("Photo","setAina");
		}else{
			Common.logD("Photo","setAina2");
		}
		if(mFilter != 1) {
			mPhotoHeadDesRelLayout.startAnimation(animationSet);
		}
		mPhotoBackBtn.startAnimation(animationSet);
		mPhotoReportImgView.startAnimation(animationSet);
		mPhotoInviteTxtView.setAnimation(animationSet);
		if(mPhotoMenuLinLayout.getVisibility() == View.VISIBLE) {
			mPhotoMenuLinLayout.setAnimation(animationSet);
		}
	}

	/**
	 * mShowControl records the state after the toggle. The bottom bar becomes INVISIBLE rather
	 * than GONE, so the layout does not shift.
	 */
	public void hide() {
		mShowControl = false;
		mPhotoTopRelLayout.setVisibility(View.GONE);
		if(!mIsHide) {
			mPhotoBottomRelLayout.setVisibility(View.INVISIBLE);
		}
		if(!mIsNoContent) {
			mPhotoDesLinLayout.setVisibility(View.GONE);
			Common.logD("Photo","hide="+mIsNoContent);
		}
		if(mPhotoMenuLinLayout.getVisibility() == View.VISIBLE) {
			mPhotoMenuLinLayout.setVisibility(View.GONE);
		}
		if(mFilter != 1) {
			mPhotoHeadDesRelLayout.setVisibility(View.GONE);
		}
	}
	
	
	public void showControl() {
		mShowControl = true;
		mPhotoTopRelLayout.setVisibility(View.VISIBLE);
		if(!mIsHide) {
			mPhotoBottomRelLayout.setVisibility(View.VISIBLE);
		}
		if(!mIsNoContent) {/*添加控制，判断是否为无内容图片点击*/
			Common.logD("Photo","showControl="+mIsNoContent);
			mPhotoDesLinLayout.setVisibility(View.VISIBLE);
		}
		if(mFilter != 1) {
			mPhotoHeadDesRelLayout.setVisibility(View.VISIBLE);
		}
		if(mPhotoMenuLinLayout.getVisibility() == View.VISIBLE) {
			mPhotoMenuLinLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Toggles the controls based on whether the top bar is GONE. The fade takes 500 ms and
	 * fillAfter keeps its final alpha; the real visibility changes when a 1000 ms timer fires.
	 * Clickability changes at once. For example, a tap while the controls are shown fades them
	 * from 1 to 0, blocks their clicks straight away, and calls hide() after one second.
	 */
	public void handleClickEvent() {
		mPhotoMainRelLayout.setBackgroundDrawable(ico);
	        if(mPhotoTopRelLayout.getVisibility() == View.GONE) {
	        	AnimationSet animationSet = new AnimationSet(true);
				AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1 );
				alphaAnimation.setDuration( 500 );
				animationSet.addAnimation( alphaAnimation );
	        	animationSet.setFillAfter(true);
	        	setAina(animationSet);
	        	mPhotoInputComBtn.setClickable(true);
	        	mPhotoSaveBtn.setClickable(true);
	        	mPhotoQuickComBtn.setClickable(true);
	        	mPhotoLocalSaveBtn.setClickable(true);
	        	mPhotoCancelBtn.setClickable(true);
	        	mPhotoReportImgView.setClickable(true);
	        	mPhotoInviteTxtView.setClickable(true);
	        	
	        	// Only onFinish matters here; the 100 ms ticks do nothing.
	        	new CountDownTimer(1000, 100) {
				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					showControl();
					this.cancel();
				};
			}.start();
	        }else {
	        	AnimationSet animationShowSet = new AnimationSet(true);
	        	AlphaAnimation alphaAnimation = new AlphaAnimation( 1, 0 );
				alphaAnimation.setDuration( 500 );
				animationShowSet.addAnimation( alphaAnimation );
				animationShowSet.setFillAfter(true);
				setAina(animationShowSet);
	        	mPhotoInputComBtn.setClickable(false);
	        	mPhotoSaveBtn.setClickable(false);
	        	mPhotoQuickComBtn.setClickable(false);
	        	mPhotoLocalSaveBtn.setClickable(false);
	        	mPhotoCancelBtn.setClickable(false);
	        	mPhotoReportImgView.setClickable(false);
	        	mPhotoInviteTxtView.setClickable(false);
	        	new CountDownTimer(1000, 100) {
                public void onTick(long millisUntilFinished) {
                    }
                public void onFinish() {
                    	hide();
                    	this.cancel();
                    };
                }.start();
	        	
	        }
	}

	
	
	/**
	 * The animation is loaded the first time it is needed and kept for later calls.
	 */
	private void showAppMenu() {
		if(menuShowAnimation == null) {
			menuShowAnimation = AnimationUtils.loadAnimation(mClient, R.anim.menuhide);
		}
		mPhotoMenuLinLayout.startAnimation(menuShowAnimation);
		mPhotoMenuLinLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏app菜单
	 */
	private void hideAppMenu() {
		if(menuHideAnimation == null) {
			menuHideAnimation = AnimationUtils.loadAnimation(mClient, R.anim.menushow);
		}
		mPhotoMenuLinLayout.startAnimation(menuHideAnimation);
		mPhotoMenuLinLayout.setVisibility(View.GONE);

	}
	
	/**
	 * Runs on the main thread through message 12 after LoadDataTask. If no list was parsed and
	 * there is no cache hit, it hides the bottom bar and the description. Otherwise it shows the
	 * current photo, asks PhotoFetch to prefetch on its thread, and fills the footer from
	 * mPhotoCurrImg's "content".
	 */
	public void initPhoto(int filter,Bundle data){
		mPhotoAlbumTitle = "";
		mPhotoAlbumTitle = data.getString("photoConent");
		mPhotoIndex = data.getInt("numPhoto");
				
		if(mPhotoAllImgs == null && !isCache){
			mIsHide = true;
			mIsNoContent = true;
			mPhotoBottomRelLayout.setVisibility(View.INVISIBLE);
			mPhotoDesLinLayout.setVisibility(View.GONE);
			mPhotoCurrImgView.initData(mPhotoTotalNums, mPhotoSex);
			mPhotoNextImgView.initData(mPhotoTotalNums, mPhotoSex);
		}else {/*有图片则都显示快速评论或评论按钮*/
			try {
				mPhotoCurrImgView.initData(mPhotoTotalNums, mPhotoSex);
				mPhotoNextImgView.initData(mPhotoTotalNums, mPhotoSex);
				mPhotoCurrImgView.showImgPhoto(mPhotoCurrImgView);
				photoFetch.sendEmptyMessage(0);
				String content = mPhotoCurrImg.getString("content");
				Common.logD("Photo", content);
				boolean isShowQuickCommint = data.getBoolean("isShowQuickCommint");
				showPhotoFooter(content,isShowQuickCommint,filter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * An empty content string hides the description and sets mIsNoContent. The save button's tag
	 * is set to img_path, and the local save handler downloads that URL. The title shows
	 * position/total, with index 0 shown as 1, so index 5 of 20 reads "(5/20)". When filter is 1,
	 * the title is just the album title.
	 */
	public void showPhotoFooter(String content,boolean isShowQuickCommint,int filter) {
		try{
    		if("".equals(content)) {/*设置图片描述，根据长度是否为零，来判断是否显示描述布局*/
    			mPhotoDesLinLayout.setVisibility(View.GONE);
    			mIsNoContent = true;
    		}else{
    			mPhotoDesLinLayout.setVisibility(View.VISIBLE);
    			mIsNoContent = false;
    		}
    		mPhotoDesTxtView.setText(content);	
    		/*设置标题与底部栏评论按钮状态，及相册标题与保存功能*/	
    		mPhotoLocalSaveBtn.setTag(mPhotoCurrImg.get("img_path"));
    		if(isShowQuickCommint) {
    			mBarTitle.setText(mPhotoAlbumTitle+"("+(this.mPhotoIndex == 0 ? 1 : this.mPhotoIndex)+"/"+this.mPhotoTotalNums+")");
    			mPhotoQuickComBtn.setVisibility(View.VISIBLE);
    			mPhotoQuickComBtn.setText("快速评论");
    		}else {
    			mBarTitle.setText(mPhotoAlbumTitle+"("+(this.mPhotoIndex == 0 ? 1 : this.mPhotoIndex)+"/"+this.mPhotoTotalNums+")");
    			mPhotoQuickComBtn.setVisibility(View.GONE);
    		}
    		mIsHide = false;
    		if(filter == 1) {
    			mPhotoInputComBtn.setHint("点击输入相片描述");
    			mBarTitle.setText(mPhotoAlbumTitle);
    		}else {
    			mPhotoInputComBtn.setHint("点击输入相片评论");
    		}
    		mPhotoBottomRelLayout.setVisibility(View.VISIBLE);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	/**
	 * Looks up a cached PhotoEntry by uid, photo index and album title. On a hit it rebuilds
	 * mPhotoCurrImg and the group state from that entry. The group list is rebuilt from the
	 * database only when mPhotoGroupIdList is still null. Any exception sets isCache to false.
	 * With no cache hit and no network, it shows a toast.
	 */
	public void photoCacheAccessData() {
		try {
			PhotoEntry photoEntry = new PhotoEntry();
			isCache = checkIsHaveCacheData(photoEntry);
			ArrayList<GroupListEntry> groupList = getGroupList(mUid);
			if(isCache) {/*如果为指定相册内容，先填入所有参数*/
				try {
					mPhotoCurrImg = new JSONObject();
					mPhotoCurrImg.put("photo_id", photoEntry.pId);
					mPhotoCurrImg.put("uid", photoEntry.uId);
					mPhotoCurrImg.put("img_path", String.valueOf(photoEntry.url));
					mPhotoCurrImg.put("content", String.valueOf(photoEntry.content));
					mPhotoCurrImg.put("width", photoEntry.width);
					mPhotoCurrImg.put("height", photoEntry.height);
					mPhotoTotalNums = photoEntry.totalPhoto;//该相册中图片数量
					mPhotoAlbumTitle = photoEntry.photoConent;//相册标题
					mPhotoSex = photoEntry.sex;//性别
					mPhotoManager.pId = photoEntry.pId;//photoId
					mPhotoManager.uId = photoEntry.uId;//uId
					mPhotoImgViewEntry = photoEntry;//封装photoEntry
					mPhotoGroupIdTotal = photoEntry.photoGroupTotal;//相册组数量
					mGroupId = photoEntry.groupId;//相册组ID
					mPhotoCurrPhotoTitle = photoEntry.photoConent;//当前相册组名称
					mPhotoCurrGroupTotal = photoEntry.totalPhoto;//当前组相片总数
					mPhotoTotalNums = mPhotoCurrGroupTotal;
					isShowQuickComm = photoEntry.isShowQuickComm;//是否可显示快速评论按钮
					/*把缓存的相册组数据转成组列表*/
					if(mPhotoGroupIdList == null && groupList != null) {
						int len = groupList.size();
						JSONArray mPhotoGroupArray = new JSONArray();
						for(int i=0;i<len;i++) {
							GroupListEntry groupEntry = groupList.get(i);
							JSONObject groupObj = new JSONObject();
							groupObj.put("group_id", groupEntry.groupId);
							groupObj.put("group_name", String.valueOf(groupEntry.groupName));
							groupObj.put("photo_count", groupEntry.groupCurrNum);
							groupObj.put("isShowQuickCommint", groupEntry.isShowQuickComm);
							mPhotoGroupArray.put(groupObj);
						}
						mPhotoGroupIdList = mPhotoGroupArray;
					}
								
					Common.logD("Photo","object2="+mPhotoImgViewEntry+"mPhotoGroupIdTotal"+mPhotoGroupIdTotal);
				}catch(Exception e) {
					isCache = false;//解析异常，返回网络
					e.printStackTrace();
				}
			}else if(!NetworkHelper.getInstance(mClient).isConnected()){//如果无网络
				DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
			}
		}catch(Exception e) {
			isCache = false;
			e.printStackTrace();
		}
	}

	/**
	 * Passes photoEntry to the query to be filled in. It both stores the result in isCache and
	 * returns it.
	 */
	public boolean checkIsHaveCacheData(PhotoEntry photoEntry){
		isCache = mClient.photoContentProvide.mDbPhoto.queryByPid(new String[]{Integer.toString(mUid),
				  Integer.toString(mPhotoIndex), mPhotoAlbumTitle}, " u_id=? AND num_photo=? AND photo_conent=?", photoEntry);
		Common.logD("Photo","The value of isCache --->"+isCache);
		return isCache;
	}

	public ArrayList<GroupListEntry> getGroupList(int uid) {
		return mClient.photoContentProvide.mDbPhoto.queryGroupById(" u_id=?", new String[] {Integer.toString(uid)}, null);
	}
	/**
	 * Wraps the position with modulo; with 5 groups, position 6 gives 1. Java keeps the sign, so
	 * -1 stays -1, getJSONObject throws, and 0 is returned. A total of 0 throws
	 * ArithmeticException, which the JSONException handler does not catch. A null list returns 0
	 * without updating this.mGroupId.
	 */
	public int getGroupId(int mPhotoGroupIndex) {
		int mGroupId = 0;
		int index = mPhotoGroupIndex%mPhotoGroupIdTotal;
		Common.logD("Photo","mPhotoGroupIndex==="+mPhotoGroupIndex);
		try {/*获得组ID，组名称*/
			if(mPhotoGroupIdList == null) {
				DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				return mGroupId;
			}
			JSONObject mPhotoGroupId = mPhotoGroupIdList.getJSONObject(index);
			if(mPhotoGroupId != null) {
				mGroupId = mPhotoGroupId.getInt("group_id");
				mPhotoCurrPhotoTitle = mPhotoGroupId.getString("group_name");
				mPhotoCurrGroupTotal = mPhotoGroupId.getInt("photo_count");
				mPhotoTotalNums = mPhotoCurrGroupTotal;
				isShowQuickComm = mPhotoGroupId.getBoolean("isShowQuickCommint");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Common.logD("Photo","mGroupId="+mGroupId);
		this.mGroupId = mGroupId;
		return mGroupId;
	}
	/**
	 * 异步加载任务:
	 * 发送请求并接收数据
	 */
	 public class LoadDataTask extends AsyncTask<Bundle, Void, Void>{

		private Bundle datas;
		public boolean isLooper = false;
		@Override
		protected void onPreExecute(){
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Bundle... data) {
			try {
				datas = data[0];
				mUid = data[0].getInt("uid");
				mGroupId = data[0].getInt("groupId");// Group组ID
				mPhotoIndex = data[0].getInt("numPhoto");
				// For example, photo index 150 gives page 150/100+1 = 2.
				mPhotoPaging = mPhotoIndex/mPhotoPaginSize+1; 
				Common.logD("Photo","mPhotoPaging==--->"+mPhotoPaging+"---mPhotoIndex="+mPhotoIndex);
				mPhotoAlbumTitle = data[0].getString("photoConent");
				Common.logD("Photo","The index of photo --->"+mPhotoIndex);
				isHaveNet = NetworkHelper.getInstance(mClient).isConnected();//获取网络状态
				Common.logD("Photo","The network status is --->"+isHaveNet);
				if(isHaveNet){
					if(isLooper) {
						photoCacheAccessData();
					}else {
						initData(mUid,mGroupId,mPhotoIndex,mFilter,mPhotoAlbumTitle);
					}
				}else {
					photoCacheAccessData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				
				if(isLooper) {
					
					if(!isHaveNet && !isCache) {
						mPhotoIndex ++;
					}
					if(isLeft) {
						loadNextImgs();
					}else {
						// Going right sets the page to the last page.
						mPhotoPaging = mPhotoTotalPaging;
						loadCurrImgs();
					}
				}
				else {
					Message msg = pHandler.obtainMessage();
					msg.what = 12;
					msg.setData(datas);
					msg.sendToTarget();
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			} catch(Exception e) {
				DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				e.printStackTrace();
			}

		}
	} 
	
/**
 * Every click in the viewer arrives here and is handled according to the view id.
 */
class ButtonListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.mPhotoSaveBtn:
			showAppMenu();
			break;
		case R.id.mPhotoQuickComBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(mClient);
			// which+1 is passed so that 0 stays free for QuickCommitTask's send-again case.
			// Picking the third tip, which 2, sends mQuickComTips[2].
			builder.setSingleChoiceItems(mQuickComTips, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DialogManager.getInstance(mClient).showToast4d("which="+which);
					QuickCommitTask quickTask = new QuickCommitTask();
					quickTask.execute(new Integer[]{which+1});
				}
			});
			
			builder.show();
			break;
		case R.id.mPhotoInputComBtn:
			// A new comment view is built on each tap with the current photo's uId, pId and
			// filter, then its handler is started with message 0.
			mPhotoCommentView=null;
			mPhotoCommentView = new SendCommitActivity(mClient);
			mPhotoCommentView.initData(mPhotoManager.uId,mPhotoManager.pId,mFilter);
			mPhotoCommentView.onCreate();
			mPhotoCommentView.photoCommitHandler.sendEmptyMessage(0);
			break;
		case R.id.mPhotoInviteTxtView:
			LoadInviteTask inviteTask = new LoadInviteTask();
			inviteTask.execute(new String[]{mCookie});		
			break;
		case R.id.mPhotoReportImgView:
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
			try {
				JSONObject job = new JSONObject();
				job.put("uid", mPhotoManager.uId+"");
				job.put("pid", mPhotoManager.pId+"");
				mClient.mViewManager.mViewJsInterface.callJs("bodyView", "reportUserPhoto", job.toString());
				DialogManager.getInstance(mClient).hideLoadingDialog();
			} catch(Exception e) {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
			break;
		case R.id.mPhotoLocalSaveBtn:
			try {
				// The tag holds the img_path that showPhotoFooter set. The bitmap is fetched from
				// that URL and saved under the same string.
				Bitmap  mBitmap= HttpUtil.getBitmapByUrl(mPhotoLocalSaveBtn.getTag().toString());
				if(mBitmap!=null) {
					HttpUtil.saveImage(mBitmap, mPhotoLocalSaveBtn.getTag().toString(),mClient);
					DialogManager.getInstance(mClient).showShortToast("保存成功");
				}else {
					DialogManager.getInstance(mClient).showShortToast("保存失败");
				}
		    }catch(Exception e) {
		       e.printStackTrace();
		    }
			// The menu is hidden whether the save worked or not.
			hideAppMenu();
			break;
		case R.id.mPhotoCancelBtn:
			hideAppMenu();
			break;
		case R.id.mPhotoBackBtn:
			// This undoes the layout changes that PhotoHandler message 0 made.
			mClient.mRootLinLayout.removeView(mPhotoRootView);
			mClient.mBodyLinLayout.setVisibility(View.VISIBLE);
			mClient.mFootWebView.setVisibility(View.VISIBLE);
			mClient.mHeadWebView.setVisibility(View.VISIBLE);
			break;
		case R.id.mPhotoMore:
			// Message 13 makes the handler start ShowAlbumTask.
			pHandler.sendEmptyMessage(13);
			break;
		}
	}
}
	/**
	 * Sends an invite request for mUid with the stored cookie, then shows the server's "msg" text,
	 * or the network error text when there is no reply.
	 */
	class LoadInviteTask extends AsyncTask<String, Void, Void>  {
		JSONObject obj = null;
		
		protected void onPreExecute() {
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				obj = mPhotoManager.inviteTa(mUid, 1, params[0]);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if(obj != null ) {
					DialogManager.getInstance(mClient).showShortToast(obj.getString("msg"));
				} else {
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 保存图片到本地
	 */
	class SavePhotoClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				String key = v.getTag().toString();
				Bitmap bp = HttpUtil.getBitmapByUrl(key);
				if(bp != null) {
					HttpUtil.saveImage(bp, key,mClient);
					DialogManager.getInstance(mClient).showShortToast("保存成功");
				}else {
					DialogManager.getInstance(mClient).showShortToast("保存失败");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			hideAppMenu();
		}
	}

	
/**
 * Runs on the "photo" HandlerThread. Message 0 prefetches for the current view with false, and
 * message 1 prefetches for the next view with true. Other message codes are ignored.
 */
public class PhotoFetch extends Handler {
	
		public PhotoFetch(Looper looper) {
			super(looper);
		}
    @Override
    public void handleMessage(Message msg){
    	try {
    		if(msg.what == 0) {
    			mPhotoCurrImgView.prefetchImage(mPhotoCurrImgView,false);
    		}else if(msg.what == 1) {
    			mPhotoNextImgView.prefetchImage(mPhotoNextImgView,true);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
	}
	
	/**
	 * 快速评论Task
	 */
	class QuickCommitTask extends AsyncTask<Integer, Void, Void>  {
		JSONObject obj = null;
		private int arg1;
		protected void onPreExecute() {
			DialogManager.getInstance(mClient).showLoadingDialog(mClient);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			this.arg1 = params[0];
			try {
				if(arg1 == 0){
					obj = mPhotoManager.photoCommit(quickContent, mUid, mPhotoManager.pId, mCookie,0);
				}else {
					obj = mPhotoManager.photoCommit(mQuickComTips[arg1-1], mUid, mPhotoManager.pId, mCookie,arg1);
				}
			}catch(Exception e) {
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg) {
			try {
				// The chosen tip is remembered only after the request, so a later send-again uses
				// this text.
				if(arg1 != 0) {
					quickContent = mQuickComTips[arg1-1];
				}
				if(obj != null) {
					int stat = obj.getInt("stat");
					// A stat 5 reply is the only one that opens the alert. Any other stat shows
					// the server's "error" text as a toast.
					if(stat == 5) {
						int payCard = obj.getInt("pay_card");
						quickCommit.put("uid", mUid);
						quickCommit.put("pay_card", payCard);
						alert.setTitle("提示");
						alert.setMessage(obj.getString("error"));
						alert.show();
					}else {
						DialogManager.getInstance(mClient).showShortToast(obj.getString("error"));
					}
				} else {
					DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				}
				DialogManager.getInstance(mClient).hideLoadingDialog();
			}catch(Exception e) {
				DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
				DialogManager.getInstance(mClient).hideLoadingDialog();
				e.printStackTrace();
			}
				
		}
	}

   /**
    * Asks the body web view to run its showAlbum function with an empty argument, showing the
    * loading dialog around the call.
    */
   class ShowAlbumTask extends AsyncTask<Void, Void, Void>{
   	
   	@Override
   	protected void onPreExecute() {
   		DialogManager.getInstance(mClient).showLoadingDialog(mClient);
   		super.onPreExecute();
   	}

   	@Override
   	protected Void doInBackground(Void... params) {
   		mClient.mViewManager.mViewJsInterface.callJs("bodyView", "$gJjdd.showAlbum", "");
   		return null;
   	}

   	@Override
   	protected void onPostExecute(Void result) {
   		DialogManager.getInstance(mClient).hideLoadingDialog();
   		super.onPostExecute(result);
   	}
   }
   
   
   /*保存图片到数据库*/
   public class SavePhotoListToSqliteTask extends AsyncTask<JSONObject, Void, Void>{
   	public int mPhotoNum;
		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				JSONObject mPhotoInfo = params[0];
				PhotoEntry photoEntry = new PhotoEntry();
				photoEntry.pId = mPhotoInfo.getInt("photo_id");
				photoEntry.uId = mPhotoInfo.getInt("uid");
				photoEntry.url = mPhotoInfo.getString("img_path");
				photoEntry.content = mPhotoInfo.getString("content");
				photoEntry.numPhoto = mPhotoNum;
				Common.logD("Photo","save mPhotoAlbumTitle="+mPhotoAlbumTitle+"-mPhotoNum="+mPhotoNum);
				photoEntry.photoConent = mPhotoAlbumTitle;
				photoEntry.sex = mPhotoSex;
				photoEntry.photoGroupTotal = mPhotoGroupIdTotal;
				photoEntry.totalPhoto = mPhotoTotalNums;
				photoEntry.groupId = mGroupId;
				photoEntry.isShowQuickComm = isShowQuickComm;
				photoEntry.width = mPhotoInfo.getInt("width");
				photoEntry.height = mPhotoInfo.getInt("height");
				
				// The row is keyed by photo id, so saving the same photo again replaces the old
				// row.
				mClient.photoContentProvide.mDbPhoto.insertOrReplace(photoEntry, new String[] {Integer.toString(photoEntry.pId)});
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
   }
    
    /**
     * 异步加载任务:
     */
   public class PagingPhotoTask extends AsyncTask<Bundle, Void, Void>{
  	
        private int mPhotoResult = 0;
        private boolean isLeft = false;
        private Bundle mInitData = null;
        public boolean isPhotoSwitch = false;
        public boolean isGroupIdRequest = false;
        @Override
        protected void onPreExecute(){
       	 DialogManager.getInstance(mClient).showLoadingDialog(mClient);
       	 super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Bundle... datas) {
       	 try {
       		 int mUid = datas[0].getInt("uid");
       		 mInitData = datas[0];
       		 isLeft = datas[0].getBoolean("isLeft");
       		 int mGroupId = datas[0].getInt("groupId");
       		 int mPhotoIndex = datas[0].getInt("numPhoto");
       		 String mPhotoAlbumName = datas[0].getString("photoConent");
       		 // initData reads mPhotoPaging, so the caller must set the target page before running
       		 // this task.
       		 mPhotoResult = initData(mUid,mGroupId,mPhotoIndex,mFilter,mPhotoAlbumName);
       	 }catch(Exception e){
       		 e.printStackTrace();
       	 }
       	 Common.logD("Photo","PagingPhotoTask---");
       	 return null;
        }
        @Override
        protected void onPostExecute(Void result) {
    		 DialogManager.getInstance(mClient).hideLoadingDialog();
     		 if(mPhotoResult == 1) {
     			if(isLeft) {
     				loadNextImgs();
     			}else {
     				loadCurrImgs();
     			}
     			if(isPhotoSwitch) {
     				mPhotoAlbumTitle = mInitData.getString("photoConent");
     				try{
     					   showPhotoFooter(mPhotoCurrImg.getString("content"),mInitData.getBoolean("isShowQuickCommint"),mInitData.getInt("filter"));
     				}catch(Exception e){
     					e.printStackTrace();
     				}
     				
     			}
     		 }else {
     			if(this.isLeft) {/*翻页失败，下标复位*/
     				mPhotoIndex --;
     				mPhotoPaging--;
     			}else {
     				mPhotoIndex ++;
     				mPhotoPaging++;
     			}
     		 }
        	 super.onPostExecute(result);
        }
    }
   /**
    * Opens the group named in the bundle, starting at its first photo for a left move or its last
    * photo for a right move. On success it shows the group name when there is more than one group,
    * slides the images and rebuilds the footer. On failure it moves mPhotoGroupIndex back by one.
    */
   public class PhotoGroupTask extends AsyncTask<Bundle, Void, Void>{
  	 	 	
       private int mPhotoResult = 0;
       private boolean isLeft = false;
       private Bundle mInitData = null;
       @Override
       protected void onPreExecute(){
      	 DialogManager.getInstance(mClient).showLoadingDialog(mClient);
      	 super.onPreExecute();
       }
       @Override
       protected Void doInBackground(Bundle... datas) {
      	 try {
      		 int mUid = datas[0].getInt("uid");
      		 int mPaging = 0;
      		 mInitData = datas[0];
      		 isLeft = datas[0].getBoolean("isLeft");
      		 int mGroupId = datas[0].getInt("groupId");
      		 mPhotoAlbumTitle = mPhotoCurrPhotoTitle;
      		// Moving right lands on the last photo of the group, e.g. 250 photos give page 3 and
      		// index 249. A count that divides evenly, such as 200, gives page 2 and index 199,
      		// which initData turns into the last entry of that page.
      		if(!isLeft){/*重新计算组的分页数目，定位到组末位置*/
      			mPaging = mPhotoCurrGroupTotal/mPhotoPaginSize;
      			if(mPhotoCurrGroupTotal%mPhotoPaginSize != 0) {
      				mPaging = mPaging+1;
     			}
      			mPhotoIndex = mPhotoCurrGroupTotal-1;
      			mPhotoPaging = mPaging;
      		}else {/*組頭為0*/
      			mPhotoIndex = 0;
      		}
      		
      		 // The new index is written back into the bundle shared with later tasks, so they
      		 // start from the same photo.
      		 mPhotoAllDataBundle.putInt("numPhoto", mPhotoIndex);
      		 mPhotoResult = initData(mUid,mGroupId,mPhotoIndex,mFilter,mPhotoCurrPhotoTitle);
      	 }catch(Exception e){
      		 e.printStackTrace();
      	 }
      	 return null;
       }
       @Override
       protected void onPostExecute(Void result) {
      	DialogManager.getInstance(mClient).hideLoadingDialog();
      	if(mPhotoResult == 1) {
           if(mPhotoGroupIdTotal != 1){/*只有一个相册组时不提示*/
        	   Toast mPhotoShow = Toast.makeText(mClient, "跳至"+mPhotoCurrPhotoTitle, Toast.LENGTH_SHORT);
        	   mPhotoShow.setGravity(Gravity.CENTER, 0, 0);
        	   mPhotoShow.show();
           }
           if(isLeft) {
        	  loadNextImgs();
      	   }else {
      		  loadCurrImgs();
      	   }
      	   try {
      		 // The footer reads isShowQuickComm, which initData has just set for the new group,
      		 // not the bundle value.
      		 showPhotoFooter(mPhotoCurrImg.getString("content"),isShowQuickComm,mInitData.getInt("filter"));
      		} catch (Exception e) {
      			e.printStackTrace();
      		}
      	}else {
      		  if(this.isLeft) {/*翻页失败，下标复位*/
      			mPhotoGroupIndex --;
      		  }else {
        			mPhotoGroupIndex ++;
        	  }
      	}
       	super.onPostExecute(result);
       }
   }

   /**
    * Handles the viewer's message codes on the main looper. Any exception in a branch is caught by
    * the outer handler, which shows the network error and hides the loading dialog.
    */
   public class PhotoHandler extends Handler{
	  
       public PhotoHandler(Looper looper) {
			super(looper);
	   }
        @Override
        public void handleMessage(Message msg){
      	  Bundle data;
      	   try {
      		   if(msg.what == 0){//显示图片
      			 try {
      				 mFilter = msg.getData().getInt("filter");
      				 // Personal photos hide the header and the quick comment button.
      				 if(mFilter == Common.PERSONAL_PHOTO) {
	        			 mPhotoHeadDesRelLayout.setVisibility(View.GONE);
	        			 mPhotoQuickComBtn.setVisibility(View.GONE);
	        		}else {
	        			mPhotoHeadDesRelLayout.setVisibility(View.VISIBLE);
	        		}
      				String mPhotoRemainStr = msg.getData().getString("mPhotoRemainStr");
      				// If "mPhotoRemainStr" is missing, trim throws here and the inner catch stops
      				// the viewer before it is attached.
      				if(!"".equals(mPhotoRemainStr.trim())) {
      					mPhotoMore.setVisibility(View.VISIBLE);
      					mPhotoMore.setText(mPhotoRemainStr);
      				}else {
      					mPhotoMore.setVisibility(View.INVISIBLE);
      				}
      				mClient.mRootLinLayout.addView(mPhotoRootView);
      			    mClient.mBodyLinLayout.setVisibility(View.GONE);
      			    mClient.mFootWebView.setVisibility(View.GONE);
      			    mClient.mHeadWebView.setVisibility(View.GONE);
      			    mClient.mPersonPhotoMangr.showOrHideView = 1;
    		    // 加载数据
    		    LoadDataTask task = new LoadDataTask();
    		    // The bundle is kept so that PhotoGroupTask can write the new index back into it.
    		    mPhotoAllDataBundle = msg.getData();
            	task.execute(new Bundle[]{mPhotoAllDataBundle});
			  } catch (Exception e) {
				e.printStackTrace();
			  }
      	   	}else if(msg.what == 1) {//隐藏图片
      	   		mClient.mRootLinLayout.removeView(mPhotoRootView);
      	   		mClient.mBodyLinLayout.setVisibility(View.VISIBLE);
      	   		mClient.mFootWebView.setVisibility(View.VISIBLE);
      	   		mClient.mHeadWebView.setVisibility(View.VISIBLE);
      	   	}else if(msg.what == 2) {/*点击图片*/
      	   		handleClickEvent();
      	   	}else if(msg.what == 3){
      	   		if(mPhotoCommentView!=null) {
      	   			mPhotoMainRelLayout.removeView(mPhotoCommentView.photoRoot);/*移除*/
      	   		}
      	   		mClient.mRootLinLayout.removeView(mPhotoRootView);
      	   		mClient.mBodyLinLayout.setVisibility(View.VISIBLE);
      	   		mClient.mFootWebView.setVisibility(View.VISIBLE);
      	   		mClient.mHeadWebView.setVisibility(View.VISIBLE);
      	   	}else if(msg.what == 4){
      	   		mClient.mRootLinLayout.addView(mPhotoRootView);
      	   		if(mPhotoCommentView!=null) {
      	   			mPhotoMainRelLayout.removeView(mPhotoCommentView.photoRoot);/*移除*/
      	   		}
  		    	mClient.mBodyLinLayout.setVisibility(View.GONE);
  		    	mClient.mFootWebView.setVisibility(View.GONE);
			    mClient.mHeadWebView.setVisibility(View.GONE);
      	   	}else if(msg.what == 5){/*评论框发送后的跳转,快速评论*/
      	   		showOrHideView = 1;
      	   		mClient.mRootLinLayout.addView(mPhotoRootView);
      	   		if(mPhotoCommentView!=null) {
      	   			mPhotoMainRelLayout.removeView(mPhotoCommentView.photoRoot);/*移除*/
      	   		}
      	   		mClient.mBodyLinLayout.setVisibility(View.GONE);
      	   		mClient.mFootWebView.setVisibility(View.GONE);
			    mClient.mHeadWebView.setVisibility(View.GONE);
			    // quickCi tells whether this return follows the quick comment payment alert or a
			    // typed comment.
			    if(!quickCi) {/*提交普通评论*/
					if(mPhotoCommentView!=null) {
						mPhotoCommentView.sendCommit();
					}
				}else{
					quickCommitMethod();/*提交快速评论*/
				}
				quickCi = false;
      	   	}else if(msg.what == 7) {
      	   		if(mPhotoCommentView!=null) {
      	   			mPhotoCommentView.photoCommitHandler.sendEmptyMessage(1);
      	   		}
      	   	}else if(msg.what == 8) {
      	   	    // This sends message 1 again, which hides the viewer.
      	   	    pHandler.sendEmptyMessage(1);	
      	   	}else if(msg.what == 9) {
      	   		// msg.obj must not be null here, because toString is called on it.
      	   		mPhotoDesTxtView.setText(msg.obj.toString());
      	   	}else if(msg.what == 12) {
      	       data = msg.getData();
      	       initPhoto(data.getInt("filter"),data);	
      	    }else if(msg.what == 13){
      	    	ShowAlbumTask mPhotoShowAlbumTask = new ShowAlbumTask();
      	    	mPhotoShowAlbumTask.execute();
      	    }
      	   	}catch(Exception e){
      		   DialogManager.getInstance(mClient).showShortToast(mClient.getString(R.string.neterror));
      		   DialogManager.getInstance(mClient).hideLoadingDialog();
      		   e.printStackTrace();
      	   }
        }
     };
}
