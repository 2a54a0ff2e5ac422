/*
 * Shows one user's photo at a time, with skip and like buttons that each ask the server for the
 * next user. onCreateView binds the views, reads the guide flag, and calls getKissUser once a
 * province and city are known, either already set or delivered by the location callback. Each
 * reply goes through handleKissBack, which stores the user in the static mKissUser and loads the
 * photo through mCallback. That callback reads isLike to either draw the first photo directly or
 * slide mTopView out while mBackView takes the new bitmap. The slide's end calls initViewOrder,
 * which swaps the two image views. getNoKissUser fetches a user from a second endpoint and draws
 * it onto mTopView without animation.
 */
package com.caltatec.kiss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.VolleyError;
import com.conts.IntPools;
import com.entity.KissBack;
import com.entity.NoKissBack;
import com.selnerel.view.ImageProcessor;
import com.selnerel.view.ImageRequest;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.activities.BasicFragment;
import com.caltatec.main.Home;
import com.caltatec.main.MenuFragment;
import com.eltevan.baidu.LbsListener;
import com.eltevan.baidu.LbsManager;
import com.eltevan.entity.LBSLocation;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.dalvelix.AnimEndListener;
import com.solnevel.framework.util.Trace;
import com.solnevel.framework.volley.network.watch.AbstractWatch;
import com.solnevel.framework.volley.request.BaseRequest;
import com.solnevel.framework.volley.request.GsonRequest;
import com.util.AreaJsonHelper;
import com.util.ClickHelper;
import com.util.IconAnim;
import com.util.UtilAudio;

import java.util.ArrayList;

/**
 * Two ImageViews take turns as mTopView and mBackView, so every photo change is an animated swap
 * rather than a reload of one view.
 */
public class FragmentKiss extends BasicFragment implements View.OnClickListener, ViewSwitcher.ViewFactory {
	public static final String TAG = "FragmentKiss";
	/**
	 * Slide-out animations played on mTopView; each one's end listener calls initViewOrder, which
	 * completes the swap.
	 */
	private Animation mRightOut;
	private Animation mLeftOut;
	private BitmapFactory.Options mOptions;
	private ImageView mShowImg;
	/**
	 * mTopView is the visible photo and mBackView receives the next bitmap; they start as mShowImg
	 * and mShowNextImg, matching mSwitcher = 1.
	 */
	public ImageView mTopView;
	public ImageView mBackView;
	private ImageProcessor mImageProcessor;
	private View mLike;
	private ImageView mShowNextImg;
	private ImageView mKissSex;
	private ProgressBar mProgress;
	private View mSkip;
	public RelativeLayout mKissShadow;
	private TextView mTitle;
	private Button mNextBtn;
	private View mMouth;
	public TextView mKissAge;
	public TextView mKissName;
	/**
	 * Static, so every instance shares one current user; set by handleKissBack, by getNoKissUser
	 * and by the error fallback in getKissUser, and read by the click handler.
	 */
	public static KissBack.KissUser mKissUser;
	/**
	 * Left empty until the location callback fills it; when empty, the matching post parameter is
	 * not sent.
	 */
	private String mCity;
	private String mProv;
	public Button mMenuLetBtn;
	public Button mPriorOne;
	public RelativeLayout mKissGuideLayout;
	/**
	 * 0 until the guide has been shown once; stored under "isShowGuide" in the "mPermanent"
	 * preferences. While it is 0, skip and like presses are counted in mKissShuZi.
	 */
	public int isShowGuide = 0;
	/**
	 * 省份列表
	 */
	ArrayList<String> mProvList = new ArrayList<String>();
	ArrayList<ArrayList<String>> mCityList = new ArrayList<ArrayList<String>>();
	public ArrayList<String> mUrls = new ArrayList<String>();
	public Handler mHandler = new Handler();
	int position = 0;
	public View mRootView;
	public View mShadow;
	/**
	 * 1 means mShowImg is mTopView and 0 means mShowNextImg is; initViewOrder flips it on each
	 * completed slide.
	 */
	public int mSwitcher = 1;
	/**
	 * Only the first successful reply sets mPriorOne from has_last_nokiss and copies the bottom
	 * fields into mKissWin.
	 */
	private boolean isFirstIn = true;
	public KissWin mKissWin;
	/**
	 * Counts skip and like presses made while isShowGuide is 0 and mMenuLetBtn has not been
	 * pressed; at 3, initViewOrder shows the guide.
	 */
	public int mKissShuZi = 0;
	public static long mStart;
	public static long mEnd;
	/**
	 * Static flag: true after a reply with ok == 1, false after a network error.
	 */
	public static boolean isGetOk;
	/**
	 * -1 until the first skip or like, then 0 for skip and 1 for like. It is sent as is_kiss and
	 * read by mCallback to choose how the new photo appears.
	 */
	public int isLike = -1;
	/**
	 * Static, so once set it stops counting in mKissShuZi for every later instance in the same
	 * process.
	 */
	public static boolean mMenuLetBtnClicked = false;
	String mLocProv;
	String mLocCity;

	/**
	 * Last successful reply, kept so the network-error path can fall back to its second user.
	 */
	protected KissBack mJson;
    ImageRequest mRequest;

	/**
	 * Must call findView before initAnim and the requests, because their callbacks use the views
	 * it binds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = getLayout(inflater);
		findView();
		Activity mAct = getActivity();
		if (mAct != null) {
			// This is the same flag that initViewOrder writes once the guide appears.
			SharedPreferences mPref = mAct.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
			isShowGuide = mPref.getInt("isShowGuide", 0);
		}
		initAnim();
		if (isAdded()) {
			mProvList = AreaJsonHelper.initProvs(getActivity().getResources().getStringArray(R.array.province));
			mCityList = AreaJsonHelper.initCities(getActivity().getResources().getStringArray(R.array.city));
		}
		// Both fields start null, so the first request normally waits for a location. If the
		// location has no city, no request is sent and the screen stays empty.
		if (TextUtils.isEmpty(mProv) || TextUtils.isEmpty(mCity)) {
			LbsManager.getInstance().getLocation(getActivity(), new LbsListener() {
				@Override
				public void onComplete(LBSLocation locationInfo,
						LbsListener.LbsResult result) {
					LBSLocation.CityInfo cityInfo = locationInfo.getCity();
					if (cityInfo == null || TextUtils.isEmpty(cityInfo.city)) {
						return;
					}
					mProv = cityInfo.prov;
					mCity = cityInfo.city;
					// An empty uid leaves out kiss_uid, and isLike is still -1, so mCallback draws
					// the photo directly with no slide.
					getKissUser("", isLike);
				}
			});
		} else {
			getKissUser("", isLike);
		}
		return mRootView;
	}
	@Override
	public void onResume() {
		Trace.i(TAG, "FragmentKiss onResume");
		super.onResume();
		refreshTips();
	}
	/**
	 * Inflated with a null parent, so layout attributes on the root of R.layout.kiss are not
	 * applied from any container.
	 */
	protected View getLayout(LayoutInflater inflater) {
		return inflater.inflate(R.layout.kiss, null);
	}
    private void findView() {
    	mPriorOne = (Button) mRootView.findViewById(R.id.mPriorOne);
    	mPriorOne.setOnClickListener(this);
    	mHomeMsgNum = (TextView) mRootView.findViewById(R.id.mHomeMsgNum);
    	// Below Honeycomb, the two decorative backgrounds behind the photo are hidden.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		View showImgBg2 = mRootView.findViewById(R.id.mShowImgBg2);
    		View showImgBg1 = mRootView.findViewById(R.id.mShowImgBg1);
    		showImgBg2.setVisibility(View.GONE);
    		showImgBg1.setVisibility(View.GONE);
    	}
    	// Created empty here; handleKissBack fills its bottom fields from the first reply.
    	mKissWin = new KissWin(getActivity());
    	mShadow =  mRootView.findViewById(R.id.mShadow);
    	mMouth = mRootView.findViewById(R.id.mMouth);
    	mMenuLetBtn = (Button) mRootView.findViewById(R.id.mMenuLetBtn);
    	mMenuLetBtn.setOnClickListener(this);
    	mKissGuideLayout = (RelativeLayout) mRootView.findViewById(R.id.mKissGuideLayout);
    	// Swallow touches so they don't reach the views below the guide
    	mKissGuideLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	mKissShadow = (RelativeLayout) mRootView.findViewById(R.id.mKissShadow);
    	mKissName = (TextView) mRootView.findViewById(R.id.mKissName);
    	mKissAge = (TextView) mRootView.findViewById(R.id.mKissAge);
    	mKissSex = (ImageView) mRootView.findViewById(R.id.mKissSex);
    	mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
    	mSkip = mRootView.findViewById(R.id.mSkip);
    	mSkip.setOnClickListener(this);
    	mLike = mRootView.findViewById(R.id.mLike);
    	mLike.setOnClickListener(this);
    	Button mMenuBtn = (Button) mRootView.findViewById(R.id.mMenuBtn);
    	mMenuBtn.setVisibility(View.VISIBLE);
    	mMenuBtn.setOnClickListener(this);

        mShowImg = (ImageView) mRootView.findViewById(R.id.mShowImg);
        mShowImg.setOnClickListener(this);
        mShowNextImg = (ImageView) mRootView.findViewById(R.id.mShowNextImg);
        mShowNextImg.setOnClickListener(this);
        // This initial pairing corresponds to mSwitcher = 1.
        mTopView = mShowImg;
        mBackView = mShowNextImg;
        
        mTitle = (TextView) mRootView.findViewById(R.id.mTitle);
        mNextBtn = (Button) mRootView.findViewById(R.id.mNextBtn);
        mTitle.setVisibility(View.VISIBLE);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setOnClickListener(this);
    }

    /**
     * The parameter hides the static field. A null user leaves the previous name, age and sign on
     * screen; sex 1 picks the boy sign and any other value the girl sign.
     */
    public void initKissUserInfo(KissBack.KissUser mKissUser){
    	if(mKissUser != null){
    		mKissName.setText(mKissUser.nickname);
    		mKissAge.setText(String.valueOf(mKissUser.age));
    		mKissSex.setImageResource(mKissUser.sex == 1? R.drawable.boy_sign : R.drawable.girl_sign);
    	}
    }

	@Override
	public void onClick(View v) {
		// Every button is ignored while ClickHelper reports a fast double click.
		if(!ClickHelper.isFastDoubleClick()){
			switch (v.getId()) {
				case R.id.mNextBtn:
					v.startAnimation(IntPools.getAlphaAnim());
					if (mKissWin != null) {
						mKissWin.showAsDropDown(v, 10, 0);
					}
					break;
				case R.id.mShowNextImg:
				case R.id.mShowImg:
					// Opens a web page for the current user's uid; nothing happens before a user
					// is loaded.
					if (mKissUser != null && !TextUtils.isEmpty(mKissUser.uid)) {
						ScreenManager.showWeb(getActivity(), "http://mapi.app.example/home/index?uid=" + mKissUser.uid, null, false);
					}
					break;
				case R.id.mSkip:
					if (isShowGuide == 0 && !mMenuLetBtnClicked) {
						mKissShuZi ++;
					}
					// A skip reveals mPriorOne so getNoKissUser can be used next, while a like
					// hides it.
					mPriorOne.setVisibility(View.VISIBLE);
					v.startAnimation(IntPools.getAlphaAnim());
					isLike = 0;
					// The next request sends the current uid with is_kiss = 0. Without a current
					// user, no request is made, but isLike still changes and the sound still
					// plays.
					if(mKissUser != null && !TextUtils.isEmpty(mKissUser.uid)){
						getKissUser(mKissUser.uid, isLike);
					}
					UtilAudio.instance().playSound(R.raw.dislike);
					break;
				case R.id.mLike:
					MenuFragment.mQinShuLiang ++;
					if (isShowGuide == 0 && !mMenuLetBtnClicked) {
						mKissShuZi ++;
					}
					mPriorOne.setVisibility(View.GONE);
					v.startAnimation(IntPools.getAlphaAnim());
					isLike = 1;
					if(mKissUser != null && !TextUtils.isEmpty(mKissUser.uid)){
						getKissUser(mKissUser.uid, isLike);
					}
					IconAnim.startAnimIn(mMouth, 500);
					UtilAudio.instance().playSound(R.raw.like);
					break;
				case R.id.mMenuLetBtn:
					// The static flag and the zeroed count stop any further guide counting. The
					// guide is hidden before the menu opens.
					mMenuLetBtnClicked = true;
					mKissShuZi = 0;
					v.startAnimation(IntPools.getAlphaAnim());
					if (getActivity() != null && ((Home)getActivity()).slidingMenu != null) {
						((Home)getActivity()).slidingMenu.showMenu();
					}
					mKissGuideLayout.setVisibility(View.GONE);
					break;
				case R.id.mPriorOne:
					getNoKissUser();
					break;
				case R.id.mMenuBtn:
					v.startAnimation(IntPools.getAlphaAnim());
					if (getActivity() != null && ((Home)getActivity()).slidingMenu != null) {
						((Home)getActivity()).slidingMenu.showMenu();
					}
					break;
			}
		}
	}
	
	   /**
	    * Runs at the end of either slide-out. Example: with mSwitcher 1, mTopView becomes
	    * mShowNextImg, which mCallback has just given the new bitmap, and mSwitcher becomes 0. The
	    * overlays are then raised above it.
	    */
	   public void initViewOrder() {
		   if(mSwitcher == 0){
			   mTopView = mShowImg;
			   mBackView = mShowNextImg;
			   mSwitcher = 1;
		   }else{
			   mBackView = mShowImg;
			   mTopView = mShowNextImg;
			   mSwitcher = 0;
		   }
			mTopView.bringToFront();
			mMouth.bringToFront();
			mProgress.bringToFront();
			mKissShadow.bringToFront();
			// The preference write only affects the next onCreateView. While mKissShuZi stays at 3
			// or more, every later swap shows the guide again until mMenuLetBtn resets the count.
			if (mKissShuZi >= 3) {
				Activity mAct = getActivity();
				if (mAct != null) {
					SharedPreferences mPref = mAct.getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
					mPref.edit().putInt("isShowGuide", 1).commit();
				}
				mKissGuideLayout.bringToFront();
				mKissGuideLayout.setVisibility(View.VISIBLE);
			}
		}
	   
	   /**
	    * Failures and cancellations are ignored, so the current photo stays in place.
	    */
	   ImageRequest.ImageRequestCallback mCallback = new ImageRequest.ImageRequestCallback() {
	        @Override
	        public void onImageRequestStarted(ImageRequest request) {
	        }

	        @Override
	        public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
	        }

	        @Override
	        public void onImageRequestEnded(ImageRequest request, Bitmap mBitmap) {
	        	// Updates the name, age and sex from mKissUser before the photo changes.
	        	initKissUserInfo(mKissUser);
	        	switch(isLike){
	        	// Reached only before the first skip or like, because isLike never returns to -1.
	        	case -1://首次设置图片头像
	        		mTopView.setImageBitmap(mBitmap);
	        		mTopView.bringToFront();
	        		mMouth.bringToFront();
	        		mProgress.bringToFront();
	        		mKissShadow.bringToFront();
	        		break;
	        	case 0://左移
	        		// The swap itself happens later, in the animation's end listener.
	        		mTopView.startAnimation(mLeftOut);
	        		mBackView.setImageBitmap(mBitmap);
	        		break;
	        	case 1://右移
	        		mTopView.startAnimation(mRightOut);
	        		mBackView.setImageBitmap(mBitmap);
	        		break;
	        	}
	        }

	        @Override
	        public void onImageRequestCancelled(ImageRequest request) {
	        }
	    };
	    
	    /**
	     * Draws straight onto mTopView, with no slide and no swap, so mSwitcher keeps its value.
	     */
	    ImageRequest.ImageRequestCallback mPreUserCallback = new ImageRequest.ImageRequestCallback() {
	        @Override
	        public void onImageRequestStarted(ImageRequest request) {
	        }

	        @Override
	        public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
	        }

	        @Override
	        public void onImageRequestEnded(ImageRequest request, Bitmap mBitmap) {
	        	initKissUserInfo(mKissUser);
        		mTopView.setImageBitmap(mBitmap);
	        }

	        @Override
	        public void onImageRequestCancelled(ImageRequest request) {
	        }
	    };
	
	/**
	 * Builds a full-size, center-cropped ImageView on a black background, showing a placeholder
	 * drawable.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(getActivity());
        i.setImageResource(R.drawable.photo_voice_22_v1);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
	}
	
	/**
	 * onCreateView calls this before any request, so both animations exist by the time mCallback
	 * starts one.
	 */
	public  void initAnim() {
		mLeftOut = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
		mLeftOut.setAnimationListener(new AnimEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	initViewOrder();
            }
        });
		mRightOut = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);
		mRightOut.setAnimationListener(new AnimEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	initViewOrder();
            }
        });
	}
	    
    /**
     * While the request runs, like and skip are disabled and the progress bar is shown. A reply
     * with ok == 1 and a user hides mPriorOne, replaces mKissUser and shows the photo through
     * mPreUserCallback. isLike is left unchanged.
     */
    public void getNoKissUser() {
		Request request = new Request();
		request.setUrl("http://mapi.app.example/kiss/last_nokiss");
		request.setRequsetListener(new OnRequestListener() {
			@Override
			public void onPreExecute() {
				mLike.setClickable(false);
				mSkip.setClickable(false);
				mProgress.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPostExecuteEnd(Object value) {
				mLike.setClickable(true);
				mSkip.setClickable(true);
				mProgress.setVisibility(View.GONE);
			}
		});
		Trace.i(TAG, "request.getPostParam(): " + request.getPostParam());
		request.setCallback(new JsonCallback<NoKissBack>() {

			@Override
			public void callback(NoKissBack mJson) {
				if (mJson != null && mJson.ok == 1) {
					if (mJson.nokiss_userinfo != null) {
						mPriorOne.setVisibility(View.GONE);
						isGetOk = true;
			        	mOptions = new BitmapFactory.Options();
			        	mOptions.inDither = true;
			        	mOptions.inScaled = true;
			        	// Without an attached fragment, inTargetDensity stays unset and only
			        	// dithering and scaling apply.
			        	if (isAdded()) {
				        	mOptions.inTargetDensity = FragmentKiss.this.getResources().getDisplayMetrics().densityDpi;
			        	}
						mKissUser = mJson.nokiss_userinfo;
						mRequest = new ImageRequest(mKissUser.img_url, mPreUserCallback, mImageProcessor, mOptions);
						mRequest.load(getActivity());
					}
				}
			}
			@Override
			public void onHasAnyException(Throwable e) {
				super.onHasAnyException(e);
				// A failure shows a toast and leaves the current user and photo as they are.
				isGetOk = false;
				Trace.showShortToast(R.string.mNetError);
			}
		}.setBackType(NoKissBack.class)).execute(getActivity());
	}

    /**
     * Example: a skip of user "u1" with a known location posts kiss_uid=u1, loc_prov, loc_city and
     * is_kiss=0. The first call omits kiss_uid and sends is_kiss=-1.
     */
    public void getKissUser(String kiss_uid, int isKiss) {
    	BaseRequest<KissBack> request = new GsonRequest<KissBack>("http://mapi.app.example/kiss") {

			@Override
			public void callback(KissBack entity) {
				handleKissBack(entity);
			}
			
			@Override
			public void onHasAnyException(VolleyError e) {
				isGetOk = false;
				Trace.showShortToast(R.string.mNetError);
				
				// Falls back to the second user of the last good reply, which handleKissBack
				// already prefetched. mOptions is non-null here because handleKissBack set it when
				// storing mJson. The current isLike picks the slide direction.
				if(mJson != null && mJson.list !=null && mJson.list.size() > 1){
					mKissUser = mJson.list.get(1);
					if(!TextUtils.isEmpty(mKissUser.img_url) && getActivity() != null){
						mRequest = new ImageRequest(mKissUser.img_url, mCallback, mImageProcessor, mOptions);
						mRequest.load(getActivity());
					}
				}
			}
		}.setClazz(KissBack.class);
    	request.setWatch(new AbstractWatch<KissBack>() {
			@Override
			public void onPreExecute() {
				mLike.setClickable(false);
				mSkip.setClickable(false);
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecuteEnd(KissBack value) {
				mLike.setClickable(true);
				mSkip.setClickable(true);
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onPostExecuteError(VolleyError value) {
			}
		});
    	
    	if (!TextUtils.isEmpty(kiss_uid)) {
			request.addPostParam("kiss_uid", kiss_uid);
		}
		if (!TextUtils.isEmpty(mProv)) {
			request.addPostParam("loc_prov",mProv);
		}
		if (!TextUtils.isEmpty(mCity)) {
			request.addPostParam("loc_city",mCity);
		}
		request.addPostParam("is_kiss",isKiss);
		request.setLogAble(true);
		request.execute(getActivity());
    }

    /**
     * Success needs ok == 1 and a non-empty list. Only list[0] is shown; list[1] is only
     * preloaded.
     */
    private void handleKissBack(KissBack mJson) {
    	if (mJson != null && mJson.ok == 1 && mJson.list != null && mJson.list.size()>0) {
    		isGetOk = true;
    		this.mJson = mJson;
    		if (isFirstIn) {
    			if (mJson.has_last_nokiss == 1) {
    				mPriorOne.setVisibility(View.VISIBLE);
    			} else {
    				mPriorOne.setVisibility(View.GONE);
    			}
			}
    		if (isFirstIn) {
        		isFirstIn = false;
        		if (mJson != null) {
        			mKissWin.bottom_content = mJson.bottom_content;
        			mKissWin.bottom_link_str = mJson.bottom_link_str;
        			mKissWin.bottom_link_url = mJson.bottom_link_url;
        		}
        		if (!TextUtils.isEmpty(mKissWin.bottom_link_url)) {
        			// On the first reply with a link URL, mNextBtn is clicked programmatically
        			// after 300 ms, which opens mKissWin below it.
        			mNextBtn.postDelayed(new Runnable() {
    					
    					@Override
    					public void run() {
    						mNextBtn.performClick();
    					}
    				}, 300);
				}
			}
    		mOptions = new BitmapFactory.Options();
    		mOptions.inDither = true;
    		mOptions.inScaled = true;
    		Activity mAct = getActivity();
    		// A detached fragment leaves mKissUser unchanged and loads nothing.
    		if (mAct != null) {
	    		if (isAdded()) {
	    			mOptions.inTargetDensity = mAct.getResources().getDisplayMetrics().densityDpi;
	    		}
				mKissUser = mJson.list.get(0);
				mRequest = new ImageRequest(mKissUser.img_url, mCallback, mImageProcessor, mOptions);
				mRequest.load(mAct);
				
				if(mJson.list.size() > 1){
					// Loaded with no callback, so only the fetch runs and no view changes. That
					// same user is the one the error path in getKissUser falls back to.
					mRequest = new ImageRequest(mJson.list.get(1).img_url, null, mImageProcessor, mOptions);
					mRequest.load(mAct);
				}
    		}
		} else if (mJson != null && mJson.ok == 2
				|| (mJson != null && mJson.ok == 0)) {
			mLike.setClickable(true);
			mSkip.setClickable(true);
			mProgress.setVisibility(View.GONE);
		}
    }

}
