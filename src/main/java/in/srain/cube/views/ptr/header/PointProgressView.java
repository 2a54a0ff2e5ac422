/*
 * Draws a ring of coloured dots whose radius follows the pull distance and spins while a refresh
 * runs. PtrFrameLayout drives it through the PtrUIHandler callbacks. onMeasure fixes a square size
 * and derives the centre and the largest ring radius that still fits. onUIPositionChange sets the
 * ring radius from the header offset, and onDraw places one dot per colour on that ring. Refresh
 * begin starts a looping rotation; reset, prepare and complete stop it.
 */
package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class PointProgressView extends View implements PtrUIHandler {

    private int maxTranslate;
    /**
     * Radius of each dot in pixels, from 2.5 dp.
     */
    private int POINT_RADIUS;
    private int[] colorRes;
    private int mCenterX;
    private int mCenterY;
    private int mSize;

    private Paint mPaint;

    /**
     * Current ring radius in pixels; onDraw puts every dot this far from the centre.
     */
    private int mTranslate = 0;

    private RotateAnimation mRotateAnimation;

    public PointProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointProgressView(Context context) {
        super(context);
        init();
    }

    private void init() {
        POINT_RADIUS = PtrLocalDisplay.dp2px(2.5f);
        mPaint = new Paint();
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
        mPaint.setAntiAlias(true);

        // Pivots at the view's centre, so the whole ring turns in place, one full turn every 500
        // ms, repeating until clearAnimation.
        mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(500);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setInterpolator(new LinearInterpolator());

        mSize = PtrLocalDisplay.dp2px(60);
        // The starting ring radius is a sixth of the view size, so dots are spread before any pull
        // arrives.
        mTranslate = mSize / 6;
        colorRes = new int[]{Color.parseColor("#FED515"), Color.parseColor("#FFBA00"), Color.parseColor("#FFA531"), Color.parseColor("#FF9731")};
    }

    /**
     * Replaces the default palette; the number of ids given sets how many dots are drawn, and zero
     * ids draws none.
     */
    public void setColorSchemeResources(int... colorResIds) {
        final Resources res = getResources();
        colorRes = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colorRes[i] = res.getColor(colorResIds[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // points are spread evenly on a circle of radius mTranslate around the center
        for (int i = 0; i < colorRes.length; i++) {
            // Dots sit at equal angles starting at the top and going clockwise; with four colours
            // the angles are 0, 90, 180 and 270 degrees, so i=1 lands at (centre + mTranslate,
            // centre).
            double radian = Math.PI / 180 * (360f / colorRes.length) * i;
            float X = (float) (mCenterX + Math.sin(radian) * mTranslate);
            float Y = (float) (mCenterY - Math.cos(radian) * mTranslate);
            mPaint.setColor(colorRes[i]);
            canvas.drawCircle(X, Y, POINT_RADIUS, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widSize;
        int heightSize;

        // Both branches pick mSize, so the view is always an mSize square whatever the parent
        // allows.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            widSize = heightSize = mSize;
        } else {
            widSize = heightSize = mSize;
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        // Largest ring radius that keeps a whole dot inside the view: with a height of 120 px and
        // 5 px dots this is (120 - 10) / 2 = 55.
        maxTranslate = (getMeasuredHeight() - POINT_RADIUS * 2) / 2;
        mCenterX = getMeasuredHeight() / 2;
        mCenterY = mCenterX;
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        clearAnimation();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        clearAnimation();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        startAnimation(mRotateAnimation);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        clearAnimation();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // The ring grows with the header offset: an offset of 330 px gives a radius of 55. The
        // redraw is skipped once the radius passes maxTranslate, although the larger value is
        // still stored for the next draw.
        mTranslate = ptrIndicator.getCurrentPosY() / 6;

        if (mTranslate <= maxTranslate) postInvalidate();
    }

}
