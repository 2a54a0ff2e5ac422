/*
 * The same centered dot indicator as PointView, with smaller 3 dp dots spaced 10 dp apart. The
 * selected dot is filled, and each other dot is drawn as a ring: a filled circle covered by a
 * white circle 0.5 dp smaller. setPos and setCount only store values, which show at the next draw.
 */
package com.obrora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.util.PixelDpHelper;

/**
 * 给聊天裁减所加的样式
 */
public class PointViewChat extends View {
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

    public PointViewChat(Context context, int position, int count) {
        super(context);
        mPosition = position;
        this.count = count;
        mAll = new Paint();
        mAll.setAntiAlias(true);
        // mAll fills the selected dot and forms the border of every other dot.
        mAll.setColor(Color.parseColor("#b59f88"));

        mPart = new Paint();
        mPart.setAntiAlias(true);
        mPart.setColor(Color.WHITE);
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
        mCirRadius = PixelDpHelper.dip2px(getContext(), 3f);    //小圆圈的大小
        mInitY = PixelDpHelper.dip2px(getContext(), 10f);       //距离Y
        mInterval = PixelDpHelper.dip2px(getContext(), 10f);    //小圆圈的间隔
        //需要改变位置的话来改变这几个值

        for (int i = 0; i < count; i++) {
            if (i == mPosition) {
                // Example with count 3, spacing 10 px and width 100: the offset (i - 1) * 10 puts
                // the dots at 40, 50 and 60.
                canvas.drawCircle(getWidth() / 2 + (i - (count - 1) / 2.0f) * mInterval, mInitY, mCirRadius, mAll);
            } else {
                canvas.drawCircle(getWidth() / 2 + (i - (count - 1) / 2.0f) * mInterval, mInitY, mCirRadius, mAll);
                // Drawn after the outer circle, so only a 0.5 dp border of mAll's color stays
                // visible.
                canvas.drawCircle(getWidth() / 2 + (i - (count - 1) / 2.0f) * mInterval, mInitY, mCirRadius - PixelDpHelper.dip2px(getContext(), 0.5f), mPart);
            }
        }
    }
}
