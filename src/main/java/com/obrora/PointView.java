/*
 * Page indicator that draws count dots in a centered horizontal row: the dot at mPosition is solid
 * white and the others translucent white. setPos and setCount only store values, and they show at
 * the next draw without requesting one.
 */
package com.obrora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.util.PixelDpHelper;

/**
 * 给图片轮播用的
 */
public class PointView extends View {
    // 点儿画笔
    private Paint mPart;
    // 当前view的position
    private int mPosition;
    // 选中圆点画笔
    private Paint mAll;
    // 一共多少个点儿 默认5个
    private int count = 5;

    private int mCirRadius;

    private int mInitY;

    private int mInterval;

    public PointView(Context context, int position, int count) {
        super(context);
        mPosition = position;
        // The count argument replaces the default of 5.
        this.count = count;
        mAll = new Paint();
        mAll.setAntiAlias(true);
        mAll.setColor(Color.WHITE);

        mPart = new Paint();
        mPart.setAntiAlias(true);
        mPart.setColor(Color.parseColor("#40ffffff"));
    }

    /**
     * 返回布局里点儿的个数
     *
     * @return
     */
    public int getCount() {
        return count;
    }

    /**
     * 布局里点儿的数量
     *
     * @param count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 设置当前点儿的位置
     *
     * @param pos
     */
    public void setPos(int pos) {
        mPosition = pos;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius, top offset and spacing are converted from dp again on every draw.
        mCirRadius = PixelDpHelper.dip2px(getContext(), 4f);    //小圆圈的大小
        mInitY = PixelDpHelper.dip2px(getContext(), 10f);       //距离Y
        mInterval = PixelDpHelper.dip2px(getContext(), 20f);    //小圆圈的间隔
        //需要改变位置的话来改变这几个值

        for (int i = 0; i < count; i++) {
            // A position outside 0 to count - 1 leaves every dot unselected.
            if (i == mPosition) {
                // Dots are spaced around the middle index: with count 5, spacing 20 px and width
                // 200, i = 0 is at 100 + (0 - 2) * 20 = 60 and i = 4 at 140.
                canvas.drawCircle(getWidth() / 2 + (i - (count - 1) / 2.0f) * mInterval, mInitY, mCirRadius, mAll);
            } else {
                canvas.drawCircle(getWidth() / 2 + (i - (count - 1) / 2.0f) * mInterval, mInitY, mCirRadius, mPart);
            }
        }
    }
}
