/*
 * Adds touch gestures to an image view: pinch zoom, drag panning held to the view edges,
 * double-tap zoom toggling, and horizontal fling and tap reports through a GestureCallback.
 * onTouchEvent feeds each event to the GestureDetector, except while a pinch is active, and then
 * to handlerTouchEvent. On ECLAIR_MR1 and older platforms handlerTouchEvent computes pinch zoom
 * itself from the spacing of two fingers, and on newer ones it hands events to
 * ScaleGestureDetector. mCurrentScaleFactor is shared by the pinch code, double tap and onZoom,
 * and mDoubleTapDirection decides whether the next double tap zooms in or back to 1. When a finger
 * lifts, the scale is snapped back into the range 1 to mMaxZoom. As an Observer it redraws the
 * displayed bitmap with a rotation it receives as an Integer.
 */
package com.obrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selnerel.RotateBitmap;
import com.dalvelix.GestureCallback;
import com.dalvelix.ScaleGestureDetector;

import java.util.Observable;
import java.util.Observer;

/**
 * 图片手势回调
 */
public class ImageViewTouch extends ImageViewTouchBase implements Observer {
    
    public static final String TAG = "ImageViewTouch";
    
    /**
     * Minimum horizontal travel in pixels, from first to last event, for onFling to report a left
     * or right swipe.
     */
    public static final int FLING_MIN_DISTANCE = 150; // 手指左右滑动的最小距离
    
    /**
     * Minimum absolute horizontal velocity, as GestureDetector reports it in pixels per second,
     * for a fling to be reported.
     */
    private static final int FLING_MIN_VELOCITY = 200; // 手指左右滑动的最小速度
    
    /**
     * Largest vertical travel in pixels a fling may have; beyond it the gesture is not treated as
     * horizontal.
     */
    private static final int FLING_MIN_OUPATH = 200;
    
    /**
     * Lower bound for pinch and double-tap scales; anything below 1 is still animated back to 1
     * when a finger lifts.
     */
    private static final float MIN_ZOOM = 0.4f;
    
    private static final float MAX_ZOOM = 2.0f;
    
    /**
     * Last scale set by pinch, double tap or onZoom; the newer pinch path multiplies the
     * detector's per-event factor into it.
     */
    private float mCurrentScaleFactor;
    
    /**
     * 1 means the next double tap zooms in, -1 means it returns to scale 1; any pinch resets it to
     * 1.
     */
    private int mDoubleTapDirection;
    
    private GestureListener gestureListener;
    
    private GestureDetector gestureDetector;
    
    /**
     * May stay null; each call through it is guarded by a null check.
     */
    private GestureCallback gestureCallback = null;
    
    /**
     * Bound to the looper of the thread that builds the view; it clears the double-tap guard after
     * 600 ms.
     */
    Handler mHandler = new Handler();
    
    private ScaleListener mScaleListener;
    
    private ScaleGestureDetector mScaleDetector;
    
    // 记录触摸点的个数
    private int mode = 0;
    
    private static final int MODE_NONE = 0;
    
    private static final int MODE_DRAG = 1;
    
    private static final int MODE_ZOOM = 2;
    
    /**
     * Midpoint of the two fingers, taken when the second finger goes down on the older path and
     * used as the zoom focus.
     */
    private PointF mPointF = new PointF();
    
    /**
     * Finger spacing when the second finger went down; the older path's scale is the current
     * spacing divided by this.
     */
    private float startSpace;
    
    public ImageViewTouch(Context context) {
        super(context);
        // Both constructors must run init, since onTouchEvent uses the detectors and listeners
        // created there.
        init(context);
    }
    
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * 设置手势监听器回调
     *
     * @param gestureCallback
     */
    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }
    
    /**
     * 获得手势监听器和手势检测器，其中前者是后者的参数
     *
     * @param context
     */
    private void init(Context context) {
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        mCurrentScaleFactor = 1.0f;
        mDoubleTapDirection = 1;
        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
        // A long-clickable view reports touches as consumed from View.onTouchEvent, so this view
        // keeps getting the rest of each gesture.
        setLongClickable(true);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The GestureDetector is skipped during a pinch, so two-finger motion does not also
        // trigger scroll or fling.
        if (!mScaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        handlerTouchEvent(event);
        return super.onTouchEvent(event);
    }
    
    // 处理触摸事件
    private void handlerTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // On ECLAIR_MR1 and older the pinch is worked out here from raw pointer positions; newer
        // platforms use ScaleGestureDetector and ScaleListener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // 第一个手指按下时的事件
                    mode = MODE_DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 第二个手指按下去的时候
                    startSpace = spacing(event);
                    // 两个手指距离大于10才算多点触摸
                    if (startSpace > 10f) {
                        // Zoom mode starts only when the fingers are more than 10 px apart, which
                        // keeps startSpace away from zero for the later division.
                        midPoint(mPointF, event);
                        mode = MODE_ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 当触屏由单点触屏改为双点触屏时
                    if (mode == MODE_ZOOM) {
                        // Example: fingers 100 px apart at the start and 150 px now give scale
                        // 1.5; the ratio always compares with the starting spacing and is not
                        // accumulated.
                        float endSpace = spacing(event);
                        // 如果两个手指的间距大于10才有效
                        if (endSpace > 10f) {
                            // 缩放比例
                            float scale = endSpace / startSpace;
                            mCurrentScaleFactor = scale;
                            
                            if (mCurrentScaleFactor != 1.0f)
                                zoomTo(mCurrentScaleFactor, mPointF.x, mPointF.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: scale 2.5 with mMaxZoom 2 animates to 2, scale 0.6 animates to 1,
                    // and if mMaxZoom is itself below 1 an oversized scale goes to 1.
                    if (getScale() < 1) {
                        zoomTo(1, 20);
                    }
                    if (getScale() > mMaxZoom) {
                        if (mMaxZoom < 1) {
                            zoomTo(1, 20);
                        } else
                            zoomTo(mMaxZoom, 20);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // 第二个手指放开
                    mode = MODE_NONE;
                    break;
            
            }
        } else {
            // The scale detector sees every event, including those the GestureDetector skipped.
            mScaleDetector.onTouchEvent(event);
            switch (action & MotionEvent.ACTION_MASK) {
            
                case MotionEvent.ACTION_UP:
                    if (getScale() < 1) {
                        zoomTo(1, 20);
                    }
                    if (getScale() > mMaxZoom) {
                        if (mMaxZoom < 1) {
                            zoomTo(1, 20);
                        } else
                            zoomTo(mMaxZoom, 20);
                    }
                    break;
                // Snapping also runs when one of several fingers lifts, so the image settles as
                // soon as the pinch ends.
                case MotionEvent.ACTION_POINTER_UP:
                    if (getScale() < 1) {
                        zoomTo(1, 20);
                    }
                    if (getScale() > mMaxZoom) {
                        if (mMaxZoom < 1) {
                            zoomTo(1, 20);
                        } else
                            zoomTo(mMaxZoom, 20);
                    }
                    break;
            
            }
        }
        
    }
    
    /**
     * Returns null when no display bitmap is set.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        RotateBitmap bit = getDisplayBitmap();
        if (bit != null) {
            bitmap = bit.getBitmap();
        }
        return bitmap;
    }
    
    /**
     * data must be an Integer rotation; null is ignored and any other type throws
     * ClassCastException. The current bitmap is set again with that rotation.
     */
    public void update(Observable observable, Object data) {
        if (data != null) {
            int rotate = (Integer) data;
            setImageBitmap(mBitmapDisplayed.getBitmap(), rotate, true);
        }
    }
    
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is per event, so it is multiplied into the stored scale: 1.2
            // stored times 1.1 gives 1.32, then it is clamped between MIN_ZOOM and getMaxZoom.
            float scale = mCurrentScaleFactor * detector.getScaleFactor();
            scale = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM));
            zoomTo(scale, detector.getFocusX(), detector.getFocusY());
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM));
            mDoubleTapDirection = 1;
            invalidate();
            return true;
        }
    }
    
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        /**
         * Blocks further double taps until the 600 ms zoom has run.
         */
        private boolean onDouble = false;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Motion with more than one finger is never reported as a fling.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            if (Math.abs(e1.getY() - e2.getY()) > FLING_MIN_OUPATH) { // 垂直左右滑动过多
                return false;
            }
            // A leftward swipe reports true and a rightward one false, and each needs over 150 px
            // of travel and over 200 of speed; returning false leaves the event unconsumed.
            if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 向左滑动
                if (gestureCallback != null) {
                    gestureCallback.onFling(true);
                }
            } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 向右滑动
                if (gestureCallback != null) {
                    gestureCallback.onFling(false);
                }
            }
            return false;
        }
        
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                                float distanceY) {
            
            // Multi-finger moves are left to the pinch code; the negated distances make the image
            // follow the finger through the edge-limiting panBy below.
            if (event1 != null && event2 != null) {
                if (event1.getPointerCount() > 1 || event2.getPointerCount() > 1) {
                    return false;
                }
                panBy(-distanceX, -distanceY);
            }
            return false;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!onDouble) {
                onDouble = true;
                
                float scale = getScale();
                // Example with getMaxZoom 3 at scale 1: 1 + 3 exceeds 3, so the target is 3 and
                // the direction flips to -1, and the next double tap returns 1.0. Any target at or
                // below 1 becomes 1.
                float targetScale = onDoubleTapPost(scale, getMaxZoom());
                targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
                if (targetScale <= 1.0f) {
                    targetScale = 1.0f;
                }
                mCurrentScaleFactor = targetScale;
                // Zooms about the tap point over 600, the same span the guard waits before it
                // clears.
                zoomTo(targetScale, e.getX(), e.getY(), 600f);
                if (gestureCallback != null) {
                    gestureCallback.onDoubleTap();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDouble = false;
                    }
                }, 600);
            }
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after GestureDetector has ruled out a double tap.
            if (gestureCallback != null) {
                gestureCallback.onSingleTap();
            }
            return false;
        }
        
        /**
         * Returns the target scale and toggles mDoubleTapDirection; the first branch is taken only
         * when scale plus getMaxZoom still fits within maxZoom.
         */
        private float onDoubleTapPost(float scale, float maxZoom) {
            
            if (mDoubleTapDirection == 1) {
                if ((scale + (getMaxZoom())) <= maxZoom) {
                    return scale + getMaxZoom();
                } else {
                    mDoubleTapDirection = -1;
                    return maxZoom;
                }
            } else {
                mDoubleTapDirection = 1;
                return 1.0f;
            }
        }
    }
    
    @Override
    protected void onZoom(float scale) {
        // Keeps mCurrentScaleFactor in step with zooms from any source, so the next pinch starts
        // from the scale on screen.
        mCurrentScaleFactor = scale;
        if (!mScaleDetector.isInProgress()) {
            mCurrentScaleFactor = scale;
        }
    }
    
    @Override
    synchronized protected void panBy(float dx, float dy) {
        // Null when there is no bitmap, and updateRect then leaves the offsets unchanged.
        RectF rect = getBitmapRect();
        // The RectF only carries values: left holds dx and top holds dy, and updateRect adjusts
        // both in place.
        RectF srect = new RectF(dx, dy, 0, 0);
        updateRect(rect, srect);
        postTranslate(srect.left, srect.top);
        center(true, true);
    }
    
    /**
     * Example: image top at -50 with its bottom below the view and dy 80 gives -50 + 80 >= 0, so
     * dy becomes 50 and the top edge lands exactly at 0.
     */
    protected void updateRect(RectF bitmapRect, RectF scrollRect) {
        float width = getWidth();
        float height = getHeight();
        try {
            if (bitmapRect != null) {
            
                // An image that fits vertically is not moved vertically.
                if (bitmapRect.top >= 0 && bitmapRect.bottom <= height)
                    scrollRect.top = 0;
                if (bitmapRect.left >= 0 && bitmapRect.right <= width)
                    scrollRect.left = 0;
                if (bitmapRect.top + scrollRect.top >= 0 && bitmapRect.bottom > height)
                    scrollRect.top = (int) (0 - bitmapRect.top);
                if ((bitmapRect.bottom + scrollRect.top) <= (height - 0)
                        && bitmapRect.top < 0)
                    scrollRect.top = (int) (height - 0 - bitmapRect.bottom);
                // These horizontal checks have no width condition, so an image narrower than the
                // view is moved until its right edge meets the view's right edge.
                if (bitmapRect.left + scrollRect.left >= 0)
                    scrollRect.left = (int) (0 - bitmapRect.left);
                if (bitmapRect.right + scrollRect.left <= (width - 0))
                    scrollRect.left = (int) ((width - 0) - bitmapRect.right);
            }
        } catch (Exception e) {
            // On an exception the offsets stay as far as they were adjusted.
            e.printStackTrace();
        }
    }
    
    /**
     * Bitmap bounds in view coordinates: the full bitmap rectangle mapped through the current
     * image matrix.
     */
    protected RectF getBitmapRect() {
        final Bitmap bitmap = mBitmapDisplayed.getBitmap();
        if (bitmap == null) {
            return null;
        }
        final Matrix m = getImageViewMatrix();
        final RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
                mBitmapDisplayed.getBitmap().getHeight());
        
        m.mapRect(rect);
        return rect;
    }
    
    /**
     * Needs at least two pointers and measures only the first two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    
    /**
     * Writes the midpoint of the first two pointers into point instead of allocating a new one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
}
