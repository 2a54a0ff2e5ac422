/*
 * Runs the launch screen: it checks external storage, prepares local folders, shortcut and install
 * reporting, and then either shows a guide pager or hands off to the home or login screen. If
 * storage is missing, only a blocking dialog appears and nothing else runs. Otherwise initData
 * runs at once and loginLogic runs 1.5 seconds later on the UI thread. All of it uses the
 * "mPermanent" preferences file, which GuideHelper and ParamUtil also use.
 */
package com.caltatec.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.conts.IntPools;
import com.db.XmlDB;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.login.adapter.ImagePagerAdapter;
import com.caltatec.login.factory.GuideHelper;
import com.caltatec.login.factory.ParamUtil;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.util.ShortCutTool;
import com.util.UtilFolder;
import com.obrora.PointView;

public class Splash extends FragmentActivity
	            implements ViewPager.OnPageChangeListener, GuideHelper.ICallBackListener{
	public final static String TAG = "Splash";
	/**
	 * Copy of the stored "mLoginSign" flag; 1 sends the user to the home screen, any other value
	 * to the login screen.
	 */
	public int mLoginX;
	private ImagePagerAdapter mAdapter;
	public ViewPager mGuidePager;
	/**
	 * Assigned only in initData, so afterLogicLogin depends on initData having run first; the
	 * delayed post in onCreate guarantees that.
	 */
	public SharedPreferences mPref;
	private LinearLayout mPagePoints;
	/**
	 * Created lazily by initPointView and null until the guide is shown, which is why
	 * onPageSelected checks it.
	 */
	PointView mPointView;
	private View mSplashImg;
	
	

	@Override
	protected void onResume() {
		super.onResume();
		MyApp.mOnPauseStr = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(LogDebugger.on) {
            Trace.i(TAG, "Phone W: " + Phone.getPhone(Splash.this).getWidth()
                    + "\n H: " + Phone.getPhone(Splash.this).getHeight()
                    + "\n getDensityDpi: " + Phone.getPhone(Splash.this).getDensityDpi());
            LogDebugger.infoToFile1("131", "" + Phone.getPhone(Splash.this).getDensityDpi());
            Trace.i(TAG, "Phone W(dp): " + PixelDpHelper.px2dip(Splash.this, Phone.getPhone(Splash.this).getWidth())
                    + "\n H(dp): " + PixelDpHelper.px2dip(Splash.this, Phone.getPhone(Splash.this).getHeight())
                    + "\n getDensityDpi: " + Phone.getPhone(Splash.this).getDensityDpi());
		}
		setContentView(R.layout.splash);
		// findView looks up views from the layout, so it must follow setContentView or every
		// lookup returns null.
		findView();
		// When storage is unavailable, neither initData nor the delayed login runs; the dialog's
		// button is the only way out.
		if(!UtilFolder.getSdcarStatus()) {
			showSdCardTipDialog(Splash.this);
		} else {
			initData();
			// The Handler is bound to the main looper, so loginLogic runs on the UI thread after
			// 1500 ms while the splash image stays visible.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					loginLogic();
				}
			}, 1500);
		}
	}

	@Override	  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK gets extra handling: if the socket is running, it sends message 1 in the
		// background. Every key, BACK included, still reaches the default handling.
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
            if(SocketWorker.isSocketRunning) {
                SocketHandler.getInstance(Splash.this).sendBackGroundMsg(
                        1);
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void findView() {
		mSplashImg = this.findViewById(R.id.mSplashImg);
		mGuidePager = (ViewPager) this.findViewById(R.id.mGuidePager);
		mPagePoints = (LinearLayout) this.findViewById(R.id.mPagePoints);
		mAdapter = new ImagePagerAdapter(this.getSupportFragmentManager());
		mGuidePager.setAdapter(mAdapter);
		mGuidePager.setOnPageChangeListener(this);
	}

	public void initData() {
		mPref = this.getSharedPreferences("mPermanent", MODE_PRIVATE);
		UtilFolder.getInstance().createFolder();
		GuideHelper.getInstance(getApplicationContext())
                .sendInstallInfo();
		// A value of 0 means the shortcut was never created; after it is replaced, the value
		// becomes 1, so this runs once per preferences data.
		int isShortCut = mPref.getInt("mShortCut", 0);
		if (isShortCut == 0) {
			ShortCutTool.deleteShortCut(this);
			if (IntPools.mChannelType == 1) {
                ShortCutTool.addShortcut(this,
                        R.drawable.logo_qq);
			} else {
                ShortCutTool.addShortcut(this,
                        R.drawable.logo);
			}
            mPref.edit().putInt("mShortCut", 1).commit();
		}
	}

	public void loginLogic() {
        GuideHelper.getInstance(getApplicationContext())
                .isNewInstall();

        // saveIsGuideShow stores 0 straight away, so the guide appears only once per app version.
        // This branch shows a three-dot indicator starting at page 0 and does not call
        // afterLogicLogin.
        if (GuideHelper.getInstance(getApplicationContext()).isGuideShow()) {
            GuideHelper.getInstance(getApplicationContext())
                    .saveIsGuideShow();
            mSplashImg.setVisibility(View.GONE);
            mGuidePager.setVisibility(View.VISIBLE);
            initPointView(0, 3);
        } else
            afterLogicLogin();
    }

    public void afterLogicLogin() {
        // ParamUtil.DefaultJsonCallback sets this flag to 1 after a config request succeeds. On 1,
        // the home path marks the app as running and fetches config again.
        mLoginX = mPref.getInt("mLoginSign", 0);
        if (mLoginX == 1) {
            XmlDB.getInstance(this).saveKey("appisrunning", true);
            ParamUtil.getInstance().getConfigParam();
            ScreenManager.getInstance().showHome(this, true);
        } else {
            ScreenManager.getInstance().showLogin(this, true);
        }
    }

	public void showSdCardTipDialog(final Splash mWelAct) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mWelAct);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.mDialogTipTitle));
        builder.setMessage(getString(R.string.mNoSdcardTipMsg));
        // The dialog cannot be cancelled by touch or back, so this button's finish() is the only
        // way it closes.
        builder.setPositiveButton(getString(R.string.mSureBtnMsg),
                new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                         finish();
                    }
        });
		AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        ad.show();
	}
	
	private void initPointView(int mPos, int mSize) {
		// Only the first call builds and attaches the indicator, so repeated calls never add a
		// second row of points.
		if (mPointView == null) {
			mPointView = new PointView(this, mPos, mSize);
			mPagePoints.addView(mPointView);
		}
	}

	@Override
	public void requestCompleted(int mType, boolean isSuccessed) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The new page index is pushed to the indicator, which is then redrawn.
		if (mPointView != null) {
			mPointView.setPos(position);
			mPointView.invalidate();
		}
	}
}
