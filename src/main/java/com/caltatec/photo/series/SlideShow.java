/*
 * Runs a full-screen photo pager whose pages are ShowFragment instances built from mItems.
 * onCreate reads the launch extras, binds the views and the pager, and creates the static image
 * fetcher the fragments use. It then calls fetchInfo, which is empty here and is left to
 * subclasses that fill mItems. Page changes and requestCompleted keep mPhotoIndex, the counter
 * title and mLookPhoto current, and taps on the image fade the bars in or out. mDelSize counts
 * deletions so that leaving returns isNeedUpdate, and onPause/onResume stamp shared MyApp fields
 * that decide whether the lock screen appears.
 */
package com.caltatec.photo.series;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.XmlDB;
import com.entity.BaseEntity;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.photo.entity.PhotoListItem;
import com.caltatec.photo.factory.ImageCache;
import com.caltatec.photo.factory.ImageFetcher;
import com.caltatec.pwd.LockScreen;
import com.dalvelix.RequestCallback;
import com.socket.series.SocketHandler;
import com.socket.series.SocketWorker;
import com.task.BitmapSave;
import com.solnevel.framework.util.Trace;
import com.util.ActPools;
import com.util.Phone;
import com.util.PixelDpHelper;
import com.util.TimeHelper;

import java.util.ArrayList;

public class SlideShow extends FragmentActivity implements RequestCallback, View.OnClickListener {
    public static final String TAG = "SlideShow";

    /**
     * Request type codes matched in requestCompleted; type 1 is matched there by its plain number.
     */
    public static final int AlbumLocal    = 4;
    public static final int DelOnePhoto = 3;

    /**
     * Length of each bar fade in milliseconds, as passed to setDuration.
     */
    public static int mFadeTime = 300;
    protected Button mBackBtn, mNextBtn;

    /**
     * getCount and getItem of the adapter read this list directly, and refreshInfo indexes into it
     * with mPhotoIndex.
     */
    public ArrayList<PhotoListItem> mItems = new ArrayList<PhotoListItem>();
    public String mAttentionId;
    /**
     * Static, so these values are shared by every SlideShow instance and subclass; updatePhotoUid
     * copies mAlbumUid into items.
     */
    public static String mAlbumUid, mAlbumId;
    public int mPhotoIndex, mPhotoCount, mPrePage;
    public Bitmap bitmap = null;
    public TextView mTitle;
    public RelativeLayout mLayoutT, mLayoutB;
    /**
     * Static so that ShowFragment can reach it through getImageFetcher; it is created in
     * initFetcher and its cache is closed in onDestroy.
     */
    public static ImageFetcher mImgFetcher;
    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * True from the start to the end of a fade; handleClickEvent ignores taps while it is set.
     */
    protected boolean isFading = false;
    private static final String IMAGE_CACHE_DIR = "Albums";
    public PhotoListItem mLookPhoto;

    /**
     * Bars become VISIBLE as the fade-in starts, so they are drawn, and GONE only when the
     * fade-out ends, so the visibility check in handleClickEvent reflects the last started fade.
     */
    Animation.AnimationListener mAnimInL = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            isFading = false;
            showSomeTxts(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isFading = true;
        }
    };

    Animation.AnimationListener mAnimOutL = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            isFading = false;
            showSomeTxts(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isFading = true;
        }
    };

    boolean isRevise = false;

    public void initFetcher() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // Requests 25 percent for the memory cache, the cache that photoEditChoice later reads
        // bitmaps from.
        cacheParams.setMemCacheSizePercent(0.25f);

        Phone mPhone = Phone.getPhone(this);
        // The target size is half the longer screen side: a 1080x1920 screen gives 960.
        int mW = (mPhone.getHeight() > mPhone.getWidth() ? mPhone.getHeight() : mPhone.getWidth()) / 2;
        Trace.i("ImageWorker", "View W/H: " + mW);
        mImgFetcher = new ImageFetcher(this, mW);
        mImgFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImgFetcher.setImageFadeIn(false);
    }

    public void updatePhotoUid(ArrayList<PhotoListItem> items) {
        for (int i = 0; i < items.size(); i++) {
            // Overwrites each item's uid with the album uid from the launch extras.
            items.get(i).uid = mAlbumUid;
        }
    }

    public void initData() {
        final Bundle mBundle = getIntent().getExtras();
        // mPhotoIndex is the page to open on; mPhotoCount only feeds the title's denominator and
        // is not checked against mItems.
        this.mPhotoIndex = mBundle.getInt("position");
        mPhotoCount = mBundle.getInt("photoCount");
        mAlbumUid = mBundle.getString("uid");
        mAlbumId = mBundle.getString("groupId");
    }

    public void refreshInfo() {
        // Pulls an index that is one past the end back to the last item: with 3 items, an index of
        // 3 becomes 2.
        if (mPhotoIndex == mItems.size() && mItems.size() > 0) {
            mPhotoIndex = mPhotoIndex - 1;
        }
        // The title is 1-based: index 0 with a count of 5 reads 1/5.
        mTitle.setText(String.format("%d/%d", (mPhotoIndex + 1), mPhotoCount));
        // mLookPhoto is the item that the save choice in photoEditChoice acts on.
        mLookPhoto = mItems.get(mPhotoIndex);
    }

    public void refreshImg() {
        mPager.setCurrentItem(mPhotoIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActPools.setActiveContext(this.toString(), this);
        setContentView(R.layout.photo);
        // initData must set the index and the count before initView builds the adapter. Subclasses
        // override initData, initView and fetchInfo to change each step.
        initData();
        initView();
        initFetcher();
        fetchInfo();
    }

    public void fetchInfo() {
    }

    public void initView() {
        mTitle = (TextView) findViewById(R.id.mTitle);
        mBackBtn = (Button) findViewById(R.id.mBackBtn);
        mBackBtn.setOnClickListener(this);

        mNextBtn = (Button) findViewById(R.id.mNextBtn);
        mNextBtn.setVisibility(View.VISIBLE);
        mNextBtn.setOnClickListener(this);

        mLayoutT = (RelativeLayout) findViewById(R.id.mPhotoTopLayout);
        mLayoutB = (RelativeLayout) findViewById(R.id.mPhotoEditLayout);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Sets a 10 dp gap between pages, converted to pixels for this screen.
        mPager.setPageMargin(PixelDpHelper.dip2px(this, 10));
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int mPos) {
                Trace.i(TAG, "onPageSelected mPos: " + mPos);
                // A swipe makes the selected page the current photo, so the title and mLookPhoto
                // follow it.
                mPhotoIndex = mPos;
                refreshInfo();
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public void handleClickEvent() {
        if (!isFading) {
            // Bars left GONE by a finished fade-out fade back in; any other state fades them out.
            if (mLayoutT.getVisibility() == View.GONE)
                showInAnim();
            else
                showOutAnim();
        }
    }

    public void showOutAnim() {
        Animation mAnimOut = null;
        AnimationSet mAnimOutSet = null;
        if (mAnimOut == null) {
            // A fresh set is built on every call; fill-after holds the bars at zero alpha until
            // the end listener sets them GONE.
            mAnimOutSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(mFadeTime);
            mAnimOutSet.addAnimation(alphaAnimation);
            mAnimOutSet.setFillAfter(true);
        }
        mAnimOutSet.setAnimationListener(mAnimOutL);
        mLayoutT.startAnimation(mAnimOutSet);
        mLayoutB.startAnimation(mAnimOutSet);
    }

    public void showInAnim() {
        Animation mAnimIn = null;
        AnimationSet mAnimInSet = null;
        if (mAnimIn == null) {
            mAnimInSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(mFadeTime);
            mAnimInSet.addAnimation(alphaAnimation);
            mAnimInSet.setFillAfter(true);
        }
        mAnimInSet.setAnimationListener(mAnimInL);
        showSomeTxts(View.VISIBLE);
        mLayoutT.startAnimation(mAnimInSet);
        mLayoutB.startAnimation(mAnimInSet);
    }

    public void showSomeTxts(int mMode) {
        mLayoutT.setVisibility(mMode);
        mLayoutB.setVisibility(mMode);
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so a changed mItems is shown instead of the old fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return ShowFragment.newInstance(mItems.get(position).img_path, mItems.get(position).video, mItems.get(position).jump_url);
        }
    }

    @Override
    public void requestCompleted(int mType, BaseEntity isSuccessed) {
        switch (mType) {
            case AlbumLocal:
                // Uids are reset to the album uid, then the title and the pager move to
                // mPhotoIndex; an empty result changes nothing.
                if (mItems.size() > 0) {
                    updatePhotoUid(mItems);
                    refreshInfo();
                    refreshImg();
                }
                break;
            case 1:
                refreshInfo();
                break;
            case DelOnePhoto:
                // This only counts deletions; the count later decides whether leaving returns
                // isNeedUpdate.
                mDelSize++;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mBackBtn:
                // Returns RESULT_OK with isNeedUpdate only after a deletion; otherwise no result
                // is set.
                if (mDelSize > 0) {
                    Intent data = getIntent();
                    data.putExtra("isNeedUpdate", true);
                    setResult(RESULT_OK, data);
                }
                this.finish();
                break;
            case R.id.mNextBtn:
                photoEditChoice();
                break;
            case R.id.imageView:
                handleClickEvent();
                break;
        }
    }

    protected void photoEditChoice() {
        String[] mChoices;
        // Only choice 0 has an action, a background BitmapSave of the current photo; any choice
        // closes the dialog.
        mChoices = getResources().getStringArray(R.array.mPhotoEditChoices);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(mChoices, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Only the memory cache is read, so nothing is saved when the bitmap is
                        // not held there.
                        BitmapDrawable bd = mImgFetcher.mImageCache.getBitmapFromMemCache(mLookPhoto.img_path);
                        if (bd != null) {
                            Bitmap b = bd.getBitmap();
                            if (b != null) {
                                new BitmapSave(SlideShow.this).execute(b);
                            }
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key uses the same result logic as the back button, and the event still goes to
        // super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDelSize > 0){
                Intent data = getIntent();
                data.putExtra("isNeedUpdate", true);
                setResult(RESULT_OK, data);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public ImageFetcher getImageFetcher() {
        return mImgFetcher;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records which activity instance paused and when; onResume compares these values to
        // decide on the lock screen.
        MyApp.mOnPauseStr = this.toString();
        MyApp.mPauseTime = TimeHelper.getCurrTime() / 1000;
        Trace.i("MyApp", "mOnPauseStr: " + MyApp.mOnPauseStr);
        Trace.i("MyApp", "mPauseTime: " + MyApp.mPauseTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a kick-out flag, the socket is closed, the dialog is shown, and the lock-screen check
        // is skipped.
        if (MyApp.isKickOut) {
            Trace.i("Home", "AbstractActivity showKickOutDialog");
            SocketHandler.getInstance(this).closeSocket();
            MyApp.showKickOutDialog2Home(MyApp.mKickOutDes, SlideShow.this);
        } else {
            try {
                // While the socket runs, this sends 0 if the app is in the foreground and 1
                // otherwise. Exceptions are printed and ignored, so the lock check below still
                // runs.
                if (SocketHandler.mAppContext != null
                        && ActPools.isAppOnForeground(SocketHandler.mAppContext)
                        && SocketWorker.isSocketRunning) {
                    SocketHandler.getInstance(SlideShow.this).sendBackGroundMsg(0);
                } else if (SocketWorker.isSocketRunning) {
                    SocketHandler.getInstance(SlideShow.this).sendBackGroundMsg(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyApp.mOnResumeStr = this.toString();
            MyApp.mResumeTime = TimeHelper.getCurrTime() / 1000;
            Trace.i("MyApp", "MyApp.mResumeTime: " + MyApp.mResumeTime);
            Trace.i("MyApp", "MyApp.mPauseTime: " + MyApp.mPauseTime);
            // When no pause was recorded, the resume counts as matching it.
            if (TextUtils.isEmpty(MyApp.mOnPauseStr)) {
                MyApp.mOnPauseStr = MyApp.mOnResumeStr;
            }
            // Difference of the two stamps, each taken as getCurrTime()/1000.
            int interval = (int) ((MyApp.mResumeTime - MyApp.mPauseTime));

            // A PWDI value of 0 locks on every qualifying resume. A positive value must be
            // exceeded by interval once multiplied by 60: with 5, only an interval above 300
            // locks.
            final int ver = XmlDB.getInstance(this).getKeyIntValue("PWDI", 0);
            if (ver == 0) {
                // The strings match only when the instance that resumes is the one that paused, so
                // moving between two of the app's screens leaves them unequal. LockScreen itself
                // is skipped, and a lock also needs a stored PWD.
                if (MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
                    if (MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")) {
                        return;
                    }
                    String pwd = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
                    if (!TextUtils.isEmpty(pwd)) {
                        Intent i = new Intent();
                        i.setClass(this, LockScreen.class);
                        startActivity(i);
                    }
                }
            } else {
                if (interval > ver * 60) {
                    if (MyApp.mOnResumeStr.equalsIgnoreCase(MyApp.mOnPauseStr)) {
                        if (MyApp.mOnResumeStr.contains("com.caltatec.pwd.LockScreen")) {
                            return;
                        }
                        String pwd = XmlDB.getInstance(this).getKeyStringValue("PWD", "");
                        if (!TextUtils.isEmpty(pwd)) {
                            Intent i = new Intent();
                            i.setClass(this, LockScreen.class);
                            startActivity(i);
                        }
                    }
                }
            }
            Trace.i("MyApp", "mOnResumeStr: " + MyApp.mOnResumeStr);
        }
    }

    /**
     * Does no background work; on completion it returns isNeedUpdate with RESULT_OK and closes the
     * screen.
     */
    class DelAllPhotoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Intent data = getIntent();
            data.putExtra("isNeedUpdate", true);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Deletions reported through requestCompleted while this screen is open.
     */
    private int mDelSize = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Trace.i(TAG, " onDestroy(): ");
        // Clears and closes the static fetcher's cache; mImgFetcher itself stays set.
        if (mImgFetcher != null) {
            mImgFetcher.clearCache();
            mImgFetcher.closeCache();
        }
        ActPools.resetActiveContext(this.toString());
    }
}
