/*
 * A zoomable photo view that turns touch input into pinch zoom, double-tap zoom, panning and
 * flings, and uses horizontal flings at unit scale to step through an album by changing the index,
 * paging and group state held on the owning PersonPhotoManagerActivity. onTouchEvent passes every
 * event to a GestureDetector first, then runs its own two-finger pinch state machine;
 * GestureListener handles taps, scrolls and flings. Photo data comes either from a local database
 * row (SelectCacheImgSize) or from the activity's current page array, and loadImage hands it to
 * the activity's async loader, whose callback posts the UI update to the activity's handler. The
 * constructors require the context to be a JJDDClient, and initData with the views and activity
 * must run before touches or loads, since mAct, photoManager and the views are used without null
 * checks.
 */
package com.caltatec.photo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.R;
import com.caltatec.manager.DialogManager;
import com.caltatec.photo.PersonPhotoManagerActivity;
import com.caltatec.photo.domian.PhotoEntry;
import com.caltatec.photo.net.PhotoManager;
import com.caltatec.util.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo view supporting pinch zoom, double-tap zoom, panning and
 * fling gestures to switch between photos of an album.
 */

public class ImageViewTouch extends ImageViewTouchBase {
	/**
	 * NONE:无效触摸 Drag拖动:1 Zoom缩放:2
	 */
	static final int NONE = 0;
	/**
	 * A drag is recorded on the first finger down but never read; only ZOOM changes behaviour in
	 * ACTION_MOVE.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Unit scale: ACTION_UP snaps back to it, onScroll refuses to pan at it, and onFling only
	 * switches photos when the tracked scale equals it exactly.
	 */
	public static final float MIN_ZOOM = 1.0f;

	int mode = NONE;// 用来标记是拖动还是缩放
	/**
	 * Baseline for the pinch ratio: a pinch that starts 200 apart and moves to 300 apart gives a
	 * target scale of 300/200 = 1.5.
	 */
	float oldDist = 1.0f;// 缩放开始时两个手指间的距离

	/**
	 * Step added per double tap; reset to half the maximum zoom each time a new bitmap is set.
	 */
	protected float mScaleFactor;
	protected int mTouchSlop;
	protected GestureDetector mGestureDetector;
	protected GestureListener mGestureListener;
	/**
	 * 1 means the next double tap zooms in; -1 means the next double tap returns to scale 1.
	 */
	public int mDoubleTapDirection;
	/**
	 * Kept in step with every zoom through onZoom, so onFling sees the scale actually applied,
	 * including animated ones.
	 */
	public float mCurrentScaleFactor;

	public PersonPhotoManagerActivity mAct;
	public PhotoManager photoManager;
	public Button savePhotoBtn;
	public final JJDDClient context;

	/**
	 * Index captured when a fling starts a load; load failures compare it with mAct.mPhotoIndex
	 * and only roll the index back if no newer fling has moved it.
	 */
	public int pageIndex = 0;
	int mPhotoCacheSize = 1;
	private String mPhotoDes;
	private TextView mPhotoDesTxtView;
	private LinearLayout mBottomDes;
	private int mSex;
	private String mPhotoImgUrl;
	private JSONObject mPhotoJson;
	/**
	 * Passed as the first argument to loadDrawable; flings set it true for ordinary moves and
	 * false when a backward wrap hands loading to LoadDataTask.
	 */
	private boolean isShowDialog;
	private TextView mBarTitle;
	/**
	 * The cast fails with ClassCastException if the view is inflated in any other context; the
	 * handler is bound to the main looper.
	 */
	public ImageViewTouch(Context context) {
		super(context);
        this.context = (JJDDClient) context;
	    mHandler = new Handler(this.context.getMainLooper());
	}
	/**
	 * Only the sex value is kept; updateUI branches on it.
	 */
	public void initData(int total,int sex){
		this.mSex=sex;
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = (JJDDClient) context;
	    mHandler = new Handler(this.context.getMainLooper());
	}
	/**
	 * Wires the activity, manager and the title, description and save-button views that later
	 * loads and flings write to.
	 */
	public void initData(Button savePh,PersonPhotoManagerActivity mAct,TextView mBarTitle,TextView tv1,PhotoManager photoManger,LinearLayout mBottomDes){
		this.savePhotoBtn=savePh;
		this.mAct = mAct;
		this.mBarTitle=mBarTitle;
		this.mPhotoDesTxtView = tv1;
		this.photoManager = photoManger;
		this.mBottomDes = mBottomDes;
	}
	@Override
	protected void init() {
		super.init();
		mTouchSlop = ViewConfiguration.getTouchSlop();
		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
		mCurrentScaleFactor = MIN_ZOOM;
		mDoubleTapDirection = 1;
	}

	@Override
	public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
		super.setImageRotateBitmapReset(bitmap, reset);
		// With a maximum zoom of 4 the double-tap step becomes 2.
		mScaleFactor = getMaxZoom() / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The raw action carries the pointer index in its upper bits, so it is masked before the
		// switch.
		int action = event.getAction();
		float targetScale;
		// The detector sees every event before the pinch logic, so taps, scrolls and flings are
		// recognised alongside zooming; returning true below keeps the whole gesture stream coming
		// to this view.
		mGestureDetector.onTouchEvent(event);

		// 通过与运算保留最后八位 MotionEvent.ACTION_MASK = 255
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // 当屏幕上已经有触点（手指）相应的时，再有一个手指压下屏幕

			// Fingers closer than 10 are ignored so the ratio in ACTION_MOVE never divides by a
			// near-zero baseline.
			oldDist = spacing(event);
			Common.logD("Photo", "oldDist=" + oldDist);
			if (oldDist > 10f) {
				// The midpoint is stored in the activity's shared PointF and used as the zoom
				// pivot for every move of this pinch.
				midPoint(mAct.point, event);
				mode = ZOOM;
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) { // 两个手指滑动
				targetScale = spacing(event);
				Common.logD("Photo", "targetScale=" + targetScale);
				// The same threshold skips moves where the fingers have come too close to give a
				// stable ratio.
				if (targetScale > 10f) {
					mCurrentScaleFactor = targetScale / oldDist;
					Common.logD("Photo", "scale=" + mCurrentScaleFactor+"-mCurrentScaleFactor-"+mCurrentScaleFactor);
					zoomTo(mCurrentScaleFactor, mAct.point.x, mAct.point.y);
				}
			}
			break;
		// On release the scale is pulled back into range: below 1 animates to 1 in 50, above the
		// maximum animates to the maximum in 100, unless the maximum itself is below 1, in which
		// case 1 is used.
		case MotionEvent.ACTION_UP:
			if (getScale() < MIN_ZOOM) {
				Common.logD("Photo", "getScale=" + getScale());
				zoomTo(MIN_ZOOM, 50);
			}
			if (getScale() > mMaxZoom) {
				if (mMaxZoom < 1) {
					zoomTo(MIN_ZOOM, 50);
				} else {
					zoomTo(mMaxZoom, 100);
				}
			}
			break;
		}
		return true;
	}

	@Override
	protected void onZoom(float scale) {
		super.onZoom(scale);
		mCurrentScaleFactor = scale;
	}

	/**
	 * Picks the next double-tap scale. With maxZoom 4 the step is 2, so from scale 1 the test 1 +
	 * 4 <= 4 fails; the direction flips to -1 and 4 is returned. The next double tap returns 1 and
	 * flips the direction back to 1.
	 */
	public float onDoubleTapPost(float scale, float maxZoom) {
		Common.logD("onDoubleTap", "scale=" + scale+"--=maxZoom="+maxZoom);
		if (mDoubleTapDirection == 1) { // 在这个范围内双击可以继续放大，不触发回弹
			if ((scale + (mScaleFactor * 2)) <= maxZoom) {
				return scale + mScaleFactor;
			} else {
				mDoubleTapDirection = -1; // 双击不再放大，触发回弹到指定的比例
			}
		} else {
			mDoubleTapDirection = 1;
			return 1f;
		}
		return maxZoom;
	}

	/**
	 * Looks up the photo at the current index of the given album in the local photo database,
	 * filling a fresh PhotoEntry on the activity. On a hit it copies group and title data into the
	 * activity for loadImage to use. If the query throws, the exception is printed and whatever
	 * isCache already held is returned.
	 */
	private boolean SelectCacheImgSize(String mPhotoCurrPhotoTitle) {
		try {
			mAct.mPhotoImgViewEntry = null;
			mAct.mPhotoImgViewEntry = new PhotoEntry();
			// 查询照片数据库
			mAct.isCache = mAct.mClient.photoContentProvide.mDbPhoto.queryByPid(new String[] { Integer.toString(photoManager.uId), Integer.toString(mAct.mPhotoIndex > 0 ? mAct.mPhotoIndex : 0), mPhotoCurrPhotoTitle }, " u_id=? AND num_photo=? AND photo_conent=?", mAct.mPhotoImgViewEntry);

			Common.logD("Photo", "cahce=" + mAct.isCache + "---mPhotoCurrPhotoTitle=" + mPhotoCurrPhotoTitle + "-index=" + mAct.mPhotoIndex);
			if (mAct.isCache) {
				mAct.mPhotoGroupIdTotal = mAct.mPhotoImgViewEntry.photoGroupTotal;
				mAct.mGroupId = mAct.mPhotoImgViewEntry.groupId;
				mAct.mPhotoCurrPhotoTitle = mAct.mPhotoImgViewEntry.photoConent;
				// The photo total comes from the activity's current group total, not from the
				// cached row.
				mAct.mPhotoTotalNums = mAct.mPhotoCurrGroupTotal;
				mAct.isShowQuickComm = mAct.mPhotoImgViewEntry.isShowQuickComm;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mAct.isCache;
	}

	/**
	 *更新图片描述UI 
	 */
	public void updateUI() {
		 if(mSex!=1){
				mBarTitle.setText(mAct.mPhotoAlbumTitle +"("+ (mAct.mPhotoIndex != 0 ? (mAct.mPhotoIndex+1) : "1") + "/" + mAct.mPhotoTotalNums+")");
		 }else{
			 mBarTitle.setText(mAct.mPhotoAlbumTitle +"("+ (mAct.mPhotoIndex != 0 ? (mAct.mPhotoIndex+1) : "1") + "/" + mAct.mPhotoTotalNums+")");
		 }
	}

	/**
	 * Defers loadImage onto the activity's handler rather than running it inline.
	 */
	public void showImgPhoto(final ImageViewTouch imgs) {
		mAct.pHandler.post(new Runnable() {
			public void run() {
				loadImage(imgs);
			}
		});

	}

	/**
	 * 缓存下张图片
	 * 
	 * @param imgs
	 * @param isLeft
	 */
	public void prefetchImage(final ImageViewTouch imgs, boolean isLeft) {
		// With isLeft true it warms the next entry of the current page array; otherwise it warms
		// the previous entry. It runs only when the photo is not from the database cache and the
		// index is not on a page boundary. With a page size of 10 and index 13 the next entry is
		// element 4; index 10 is skipped because 10 % 10 is 0. Any error is printed and ignored.
		JSONObject mJson = new JSONObject();
		String pathImg;

		try {
			Common.logD("Photo", "prefetchImage is .start..");
			if (isLeft) {
				if (mAct.mPhotoIndex < (mAct.mPhotoTotalNums - 1) && !mAct.isCache && mAct.mPhotoIndex % mAct.mPhotoPaginSize != 0) {
					// Rebuilding the object from its string gives an independent copy of the array
					// entry.
					mJson = new JSONObject(mAct.mPhotoAllImgs.getJSONObject(mAct.mPhotoIndex % mAct.mPhotoPaginSize + 1).toString());
					pathImg = mJson.getString("img_path");
					mAct.asyncImage.loadDrawable(false, true, pathImg, imgs, mJson.getInt("width"), mJson.getInt("height"), new PhotoManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageViewTouch imgs, String content) {
							Common.logD("Photo", "prefetchImage is .end..");
						}
					}, "");
				}
			} else {
				if (mAct.mPhotoIndex >= 1 && !mAct.isCache && mAct.mPhotoIndex % mAct.mPhotoPaginSize != 0) {
					mJson = new JSONObject(mAct.mPhotoAllImgs.getJSONObject(mAct.mPhotoIndex % mAct.mPhotoPaginSize - 1).toString());
					pathImg = mJson.getString("img_path");
					mAct.asyncImage.loadDrawable(false, true, pathImg, imgs, mJson.getInt("width"), mJson.getInt("height"), new PhotoManager.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl, ImageViewTouch imgs, String content) {
							Common.logD("Photo", "prefetchImage is .end..");
						}
					}, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示照片
	 * 
	 * @param imgs
	 */
	public void loadImage(final ImageViewTouch imgs) {
		try {
			Common.logD("Photo", "loadImage cache=" + mAct.isCache);
			// A cached photo is rebuilt into the same JSON shape as network entries by string
			// concatenation, with the path and content placed between quotes.
			if (mAct.isCache) {
				Common.logD("Photo", "object=" + mAct.mPhotoImgViewEntry);
				mPhotoJson = new JSONObject("{photo_id:" + mAct.mPhotoImgViewEntry.pId + ",uid:" + mAct.mPhotoImgViewEntry.uId + ",img_path:\"" + mAct.mPhotoImgViewEntry.url + "\",content:\"" + mAct.mPhotoImgViewEntry.content + "\",width:" + mAct.mPhotoImgViewEntry.width + ",height:" + mAct.mPhotoImgViewEntry.height + "}");
				// Moving forward, the index is taken from the cached row's photo number.
				if (mAct.isLeft) {
					mAct.mPhotoIndex = mAct.mPhotoImgViewEntry.numPhoto;
				}
				// Clearing the entry means a cached row is used for one load only.
				mAct.mPhotoImgViewEntry = null;
			} else {
				Common.logD("Photo", "mAct.mPhotoIndexx=" + mAct.mPhotoIndex);
				// The index is global, but the array holds one page: with a page size of 10, index
				// 23 reads element 3.
				mPhotoJson = new JSONObject(mAct.mPhotoAllImgs.get(mAct.mPhotoIndex % mAct.mPhotoPaginSize).toString());
			}
			if (mPhotoJson == null) {
				DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
			} else {
				photoManager.pId = mPhotoJson.getInt("photo_id");
				photoManager.uId = mPhotoJson.getInt("uid");
				mPhotoImgUrl = mPhotoJson.getString("img_path");
				// The description is trimmed before it is passed to the loader.
				mPhotoDes = mPhotoJson.getString("content") != null ? mPhotoJson.getString("content").trim() : "";
				try {
					mAct.asyncImage.loadDrawable(isShowDialog, false, mPhotoImgUrl, imgs, mPhotoJson.getInt("width"), mPhotoJson.getInt("height"), new PhotoManager.ImageCallback() {
						public void imageLoaded(final Bitmap mBitmap, String imageUrl, final ImageViewTouch imgs, final String content) {
							Common.logD("test", "imageLoaded is called...");
							// Records whether the photo has a description; updateFooterLayout
							// reads this flag.
							if (!"".equals(content)) {
								mAct.mIsNoContent = false;
							} else {
								mAct.mIsNoContent = true;
							}
							// All view changes below run through the activity's handler.
							mAct.pHandler.post(new Runnable() {
								public void run() {
									Common.logD("test", "imageLoaded pHandler is called...");		
									Common.logD("Photo", "The description layout --->" + mAct.mIsNoContent);
									if (mBitmap != null) {
										mPhotoDesTxtView.setText(content);
										// The save button's tag carries the URL of the photo now
										// shown.
										savePhotoBtn.setTag(null);
										savePhotoBtn.setTag(mPhotoImgUrl);
										imgs.setImageBitmapReset(mBitmap, 0, true);
										center(true, true);
										mAct.isPhotoImageLoadeFinish = true;
										updateUI();
										updateFooterLayout();
										// Only photos that did not come from the database are
										// written to it, together with their index.
										if (!mAct.isCache) {
											PersonPhotoManagerActivity.SavePhotoListToSqliteTask task = mAct.new SavePhotoListToSqliteTask();
											task.mPhotoNum = mAct.mPhotoIndex;
											task.execute(mPhotoJson);
										}
									} else {
										try {
											DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
											// On a failed bitmap the fling's step is undone,
											// backward after a forward move and forward after a
											// backward one, but only if the index has not changed
											// since the load began and is not 0.
											if (mAct.isLeft) {
												if ((pageIndex == mAct.mPhotoIndex) && mAct.mPhotoIndex != 0) {
													
													mAct.mPhotoIndex--;
												}
											} else {
												if ((pageIndex == mAct.mPhotoIndex) && mAct.mPhotoIndex != 0) {
													mAct.mPhotoIndex++;
												}
												
											}
											updateFooterLayout();// 异常情况下也要更新描述界面
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// 两个相册图片
									if (mAct.isPhotoAnimFinish) {
										if (mAct.isLeft) {
											mAct.mPhotoCurrImgView.setImageBitmapReset(mAct.mPhotoNextImgView.getDisplayBitmap().getBitmap(), 0, true);
											mAct.mPhotoCurrImgView.center(true, true);
										} else {
											mAct.mPhotoNextImgView.setImageBitmapReset(mAct.mPhotoCurrImgView.getDisplayBitmap().getBitmap(), 0, true);
											mAct.mPhotoNextImgView.center(true, true);
										}
									}
								}
							});
							// The loading dialog is hidden as soon as the UI work is posted,
							// before that work runs.
							DialogManager.getInstance(mAct.mClient).hideLoadingDialog();
						}
					}, mPhotoDes);
				} catch (Exception e) {
					DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
					DialogManager.getInstance(mAct.mClient).hideLoadingDialog();
					e.printStackTrace();
				}

			}
		} catch (JSONException e) {
			// Malformed photo JSON gets the same index rollback as a failed bitmap, without a
			// toast.
			if (mAct.isLeft) {
				if ((pageIndex == mAct.mPhotoIndex) && mAct.mPhotoIndex != 0) {
					mAct.mPhotoIndex--;
				}
			} else {
				if ((pageIndex == mAct.mPhotoIndex) && mAct.mPhotoIndex != 0) {
					mAct.mPhotoIndex++;
				}
			}
			e.printStackTrace();
		}
	}

	/**
	 * The description bar is shown only when the photo has a description and the controls are
	 * showing. clearAnimation on every hide keeps a running animation from drawing the bar again.
	 */
	private void updateFooterLayout() {
		// 更新描述界面:当前相册没有图片题名，则控制界面不显示图片描述
		if (!mAct.mIsNoContent) {
			if (mAct.mShowControl) {
				mBottomDes.setVisibility(View.VISIBLE);// 显示简介
			} else {
				mBottomDes.setVisibility(View.INVISIBLE);// 隐藏简介
				 mBottomDes.clearAnimation();
			}
			Common.logD("Photo", "VISIBLE");
		} else {
		
			mBottomDes.setVisibility(View.INVISIBLE);
			 mBottomDes.clearAnimation();
			Common.logD("Photo", "GONE");
		}
	}

	/** 计算两个手指间的距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 计算两个手指间的中间点 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		Common.logD("Photo", "x=" + x + "--y=" + y);
		point.set(x / 2, y / 2);
	}

	/**
	 * 手势监听类
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mAct != null) {
				mAct.pHandler.sendEmptyMessage(2);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Common.logD("imgs", "onDoubleTap");
			// The result is clamped to [1, max]. If the maximum is below 1, say 0.8, the clamp
			// yields 0.8, and the next check raises it to 1.
			float scale = getScale();
			float targetScale = scale;
			targetScale = onDoubleTapPost(scale, getMaxZoom());
			targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
			if (targetScale < MIN_ZOOM) {
				targetScale = MIN_ZOOM;
			}
			mCurrentScaleFactor = targetScale;
			// Animates over 200 toward the new scale, pivoting on the tap point.
			zoomTo(targetScale, e.getX(), e.getY(), 200);
			Common.logD("onDoubleTap", targetScale + "");
			invalidate();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Common.logD("imgs", "onScroll");
			//如果参数为NULL、多指操作或者当前缩放值为1，则不允许拖动图片
			if (e1 == null || e2 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || getScale() == MIN_ZOOM) {
				return false;
			}
			
			// The detector reports previous minus current position, so the values are negated to
			// move the image with the finger.
			scrollBy(-distanceX, -distanceY);
			invalidate();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Common.logD("imgs", "onFling");
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
				return false;
			}

			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// A fast fling, over 800 on either axis, glides the image by half the total drag over
			// 300.
			if ((Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800)) {
				scrollBy(diffX / 2, diffY / 2, 300);
				invalidate();
			}

			// 当界面的背景缩放为1时向左右滑动才有效，否则不进行任何操作
			if (mCurrentScaleFactor == MIN_ZOOM) {
				mAct.mIsLoad = true;
				mAct.mIsNoContent = true;
				// A leftward swipe of more than 50 moves forward; isLeft true marks the forward
				// direction for loadImage and the animation listener.
				if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {
					mAct.mPhotoIndex++;
					mAct.isLeft = true;
					boolean skipLoad = false;
					// 邻组切换
					if (mAct.mPhotoIndex > (mAct.mPhotoTotalNums - 1) && mAct.mPhotoTotalNums != 0) {
						if (mAct.mPhotoTotalNums == 1 && mAct.mPhotoGroupIdTotal == 1) {
							mAct.mPhotoIndex--;
						} else {
							// 加载数据相册组的数据
							PersonPhotoManagerActivity.PhotoGroupTask mPhotoLoadDataTask = mAct.new PhotoGroupTask();
							mAct.mPhotoGroupIndex++;
							if (mAct.mPhotoGroupIndex > (mAct.mPhotoGroupIdTotal - 1)) {
								mAct.mPhotoGroupIndex = 0;
							}

							int groupId = mAct.getGroupId(mAct.mPhotoGroupIndex);
							mAct.mPhotoIndex = 0;
							// 先检查是否有缓存
							boolean isHaveCache = SelectCacheImgSize(mAct.mPhotoCurrPhotoTitle);
							mAct.mPhotoAllDataBundle.putInt("groupId", groupId);
							mAct.mPhotoAllDataBundle.putInt("numPhoto", 0);
							// Uncached and online, PhotoGroupTask loads the group; offline, both
							// the photo and group counters step back after the toast.
							if (!isHaveCache) {
								if (NetworkHelper.getInstance(mAct.mClient).isConnected()) {
									mAct.mPhotoAllDataBundle.putString("photoConent", mAct.mPhotoCurrPhotoTitle);
									mAct.mPhotoAllDataBundle.putBoolean("isLeft", true);
									mPhotoLoadDataTask.execute(mAct.mPhotoAllDataBundle);
								} else {
									DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
									mAct.mPhotoIndex--;
									mAct.mPhotoGroupIndex--;
								}
							} else {
								// Cached: the old page array is dropped and the cached title
								// becomes the album title before loading.
								mAct.mPhotoAllImgs = null; // 清空数据
								mAct.mPhotoAlbumTitle = mAct.mPhotoCurrPhotoTitle;
								mAct.loadNextImgs();
								mAct.showPhotoFooter(mAct.mPhotoCurrPhotoTitle, mAct.isShowQuickComm, mAct.mPhotoAllDataBundle.getInt("filter"));
							}
							// A group switch returns here, so the normal load path below is
							// skipped.
							return false;
						}

					} else {
						isShowDialog = true;
					}
					mBottomDes.setVisibility(View.INVISIBLE);
					// 1.先检查是否有缓存
					if (!SelectCacheImgSize(mAct.mPhotoAlbumTitle)) {
						if (NetworkHelper.getInstance(mAct.mClient).isConnected()) {
							// No page array in memory: PagingPhotoTask fetches one starting at
							// this index, and this fling ends.
							if (mAct.mPhotoAllImgs == null) {
								// 加载数据相册的数据
								PersonPhotoManagerActivity.PagingPhotoTask mPhotoLoadData = mAct.new PagingPhotoTask();
								mAct.mPhotoAllDataBundle.putInt("numPhoto", mAct.mPhotoIndex);
								mAct.mPhotoAllDataBundle.putInt("groupId", mAct.mGroupId);
								mAct.mPhotoAllDataBundle.putString("photoConent", mAct.mPhotoAlbumTitle);
								mPhotoLoadData.isPhotoSwitch = true;
								mAct.mPhotoAllDataBundle.putBoolean("isLeft", true);
								mPhotoLoadData.execute(mAct.mPhotoAllDataBundle);
								mAct.isCache = false;
								return false;
							} else {
								// Crossing into the next page: with a page size of 10 and paging
								// 1, index 10 makes paging 2 and fetches that page if it exists;
								// past the last page, paging is held at the total.
								if (mAct.mPhotoIndex >= mAct.mPhotoPaginSize * mAct.mPhotoPaging) {
									mAct.mPhotoPaging++;
									Common.logD("Photo", "mPhotoPaging---");
									// 2.再判断分页是否超出范围
									if (mAct.mPhotoPaging <= mAct.mPhotoTotalPaging) {
										PersonPhotoManagerActivity.PagingPhotoTask pagingPhotoTask = mAct.new PagingPhotoTask();
										mAct.mPhotoAllDataBundle.putInt("numPhoto", mAct.mPhotoIndex);
										mAct.mPhotoAllDataBundle.putBoolean("isLeft", true);
										pagingPhotoTask.execute(mAct.mPhotoAllDataBundle);
										return false;
									} else {
										mAct.mPhotoPaging = mAct.mPhotoTotalPaging;
									}
								}

							}
						} else {
							DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
							mAct.mPhotoIndex--;
							return false;
						}

					} else {
						// A cached photo still advances the page counter so later boundary checks
						// stay aligned.
						if (mAct.mPhotoIndex >= mAct.mPhotoPaginSize * mAct.mPhotoPaging) {
							mAct.mPhotoPaging++;
						}
					}

					// With a single photo in a single group there is nothing to switch to.
					if (mAct.mPhotoTotalNums == 1 && mAct.mPhotoGroupIdTotal == 1) {
						skipLoad = true;
					}
					// Recorded so loadImage's failure path can tell whether this is still the
					// current index.
					pageIndex = mAct.mPhotoIndex;
					if (!skipLoad) {
						Common.logD("test", "imageLoaded loadNextImgs is called...");
						mAct.loadNextImgs();
						mAct.photoFetch.sendEmptyMessage(1);
					}

				} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0) {
					mAct.mPhotoIndex--;
					mAct.isLeft = false;
					boolean skipLoad = false;
					// Before the first photo with more than one group: step to the previous group,
					// wrapping to the last.
					if (mAct.mPhotoIndex < 0 && mAct.mPhotoGroupIdTotal != 1) {
						// 加载数据相册组的数据
						PersonPhotoManagerActivity.PhotoGroupTask mPhotoLoadDataTask = mAct.new PhotoGroupTask();
						mAct.mPhotoGroupIndex--;
						if (mAct.mPhotoGroupIndex < 0) {
							mAct.mPhotoGroupIndex = (mAct.mPhotoGroupIdTotal - 1);
						}

						int groupId = mAct.getGroupId(mAct.mPhotoGroupIndex);
						// 根据当前组的图片数量会执该组的分页数

						int mPhotoTotalPaging = mAct.mPhotoCurrGroupTotal / mAct.mPhotoPaginSize;
						if ((mAct.mPhotoCurrGroupTotal % mAct.mPhotoPaginSize) != 0) {
							mPhotoTotalPaging++;
						}

						mAct.mPhotoIndex = (mAct.mPhotoCurrGroupTotal % mAct.mPhotoPaginSize) - 1;

						mAct.mPhotoPaging = mPhotoTotalPaging;

						Common.logD("Photo", "index=" + mAct.mPhotoIndex);
						if (mAct.mPhotoIndex < 0) {
							mAct.mPhotoIndex = 0;
						}

						// 先检查是否有缓存
						boolean isHaveCache = SelectCacheImgSize(mAct.mPhotoCurrPhotoTitle);
						// Uncached and online, the previous group is fetched; offline, the group
						// and photo counters are stepped forward again.
						if (!isHaveCache) {
							if (NetworkHelper.getInstance(mAct.mClient).isConnected()) {
								mAct.mPhotoAllDataBundle.putString("photoConent", mAct.mPhotoCurrPhotoTitle);
								mAct.mPhotoAllDataBundle.putInt("groupId", groupId);
								mAct.mPhotoAllDataBundle.putBoolean("isLeft", false);
								mPhotoLoadDataTask.execute(mAct.mPhotoAllDataBundle);
								mAct.isCache = false;
							} else {
								DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));
								mAct.mPhotoGroupIndex++;
								mAct.mPhotoIndex++;
							}
						} else {
							// Cached: the page array is dropped and the cached title is loaded as
							// the current album.
							mAct.mPhotoAllImgs = null;
							mAct.mPhotoAlbumTitle = mAct.mPhotoCurrPhotoTitle;
							mAct.mPhotoAllDataBundle.putString("photoConent", mAct.mPhotoCurrPhotoTitle);
							mAct.mPhotoAllDataBundle.putInt("groupId", groupId);
							mAct.loadCurrImgs();
							mAct.showPhotoFooter(mAct.mPhotoCurrPhotoTitle, mAct.isShowQuickComm, mAct.mPhotoAllDataBundle.getInt("filter"));
						}

						return false;
					} else {
						// Single group: stepping back from the first photo wraps to the last.
						if (mAct.mPhotoIndex < 0) {
							mAct.mPhotoIndex = (mAct.mPhotoTotalNums - 1);
						}
						// 先检查是否有缓存
						if (!SelectCacheImgSize(mAct.mPhotoAlbumTitle)) {
							if (NetworkHelper.getInstance(mAct.mClient).isConnected()) {
								// No page array in memory: fetch the page holding the index,
								// clamped to 0, and end this fling.
								if (mAct.mPhotoAllImgs == null) {
									if (mAct.mPhotoIndex < 0) {
										mAct.mPhotoIndex = 0;
									}
									// 加载数据相册的数据
									PersonPhotoManagerActivity.PagingPhotoTask mPhotoLoadData = mAct.new PagingPhotoTask();
									mPhotoLoadData.isPhotoSwitch = true;
									mAct.mPhotoAllDataBundle.putInt("numPhoto", mAct.mPhotoIndex);
									mAct.mPhotoAllDataBundle.putInt("groupId", mAct.mGroupId);
									mAct.mPhotoAllDataBundle.putString("photoConent", mAct.mPhotoAlbumTitle);
									mAct.mPhotoAllDataBundle.putBoolean("isLeft", false);
									mPhotoLoadData.execute(mAct.mPhotoAllDataBundle);
									mAct.isCache = false;
									return false;
								} else {
									// Stepping back onto the last slot of a page moves to the
									// previous page: with a page size of 10, index 9 and paging 2
									// gives paging 1 and a fetch.
									if (mAct.mPhotoIndex >= 0 && (mAct.mPhotoIndex + 1) % mAct.mPhotoPaginSize == 0 && mAct.mPhotoPaging > 1) {
										mAct.mPhotoPaging--;
										
										if (mAct.mPhotoPaging <= 0) {
											mAct.mPhotoPaging = 1;
										}
										Common.logD("Photo", "mPhotoPaging---");
										// 2.再判断分页是否超出范围
										if (mAct.mPhotoPaging <= mAct.mPhotoTotalPaging) {
											PersonPhotoManagerActivity.PagingPhotoTask pagingPhotoTask = mAct.new PagingPhotoTask();
											mAct.mPhotoAllDataBundle.putInt("numPhoto", mAct.mPhotoIndex);
											mAct.mPhotoAllDataBundle.putBoolean("isLeft", false);
											pagingPhotoTask.execute(mAct.mPhotoAllDataBundle);
											return false;
										}
									}
								}
							} else {
								// Offline: the backward step is undone after the toast.
								mAct.mPhotoIndex++;
								DialogManager.getInstance(mAct.mClient).showShortToast(mAct.mClient.getString(R.string.neterror));

								return false;
							}

						} else {
							// A cached photo still moves the page counter back at a page boundary.
							if (mAct.mPhotoIndex >= 0 && (mAct.mPhotoIndex + 1) % mAct.mPhotoPaginSize == 0 && mAct.mPhotoPaging > 1) {
								mAct.mPhotoPaging--;
								if (mAct.mPhotoPaging <= 0) {
									mAct.mPhotoPaging = mAct.mPhotoTotalPaging;
								}
							}

							// A lone photo in a lone group stays at index 0 and is not reloaded.
							if (mAct.mPhotoTotalNums == 1 && mAct.mPhotoGroupIdTotal == 1) {
								mAct.mPhotoIndex = 0;
								skipLoad = true;
							}

						}
					}

					// A still negative index is resolved here: with no photos it becomes 0;
					// otherwise LoadDataTask is asked for the last photo. The normal load is
					// skipped either way.
					if (mAct.mPhotoIndex < 0) {
						if (mAct.mPhotoTotalNums == 0) {
							mAct.mPhotoIndex = 0;
						} else {
							PersonPhotoManagerActivity.LoadDataTask mPhotoLoadDataTask = mAct.new LoadDataTask();
							mPhotoLoadDataTask.isLooper = true;
							mAct.mPhotoAllDataBundle.putInt("numPhoto", (mAct.mPhotoTotalNums - 1));
							mPhotoLoadDataTask.execute(mAct.mPhotoAllDataBundle);
						}
						isShowDialog = false;
						skipLoad = true;
					} else {
						mBottomDes.setVisibility(View.INVISIBLE);
						isShowDialog = true;
					}
					Common.logD("test", "mAct.mPhotoPaging----=" + mAct.mPhotoPaging);
					pageIndex = mAct.mPhotoIndex;
					if (!skipLoad) {
						// On first init the current bitmap is copied into the next view before the
						// new one loads.
						if (mAct.isPhotoFisrtInit) {
							mAct.mPhotoNextImgView.setImageBitmapReset(mAct.mPhotoCurrImgView.getDisplayBitmap().getBitmap(), 0, true);
							center(true, true);
						}
						Common.logD("test", "imageLoaded loadCurrings is called...");
						mAct.loadCurrImgs();
						mAct.photoFetch.sendEmptyMessage(0);
					}
				}

				Common.logD("photo", mAct.mPhotoIndex + "");
			}

			// Flings that did not return early fall through to the default listener result.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * At the end of a switch animation the current view is shown after a forward move and removed
	 * from layout after a backward one.
	 */
	class AnimaListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAct.isLeft) {
				mAct.mPhotoCurrImgView.setVisibility(View.VISIBLE);
			} else {
				mAct.mPhotoCurrImgView.setVisibility(View.GONE);

			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}
}
