/*
 * A LinearLayout that takes over every ACTION_MOVE from its children. Taps still reach the
 * children, while drags are handled by this layout's own onTouchEvent.
 */
package com.caltatec.grade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SelfLinearLayout extends LinearLayout {

    public SelfLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch (action) {
        case MotionEvent.ACTION_MOVE:

            // Once a move is intercepted, the child that had the gesture receives ACTION_CANCEL.
            return true;

        default:
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);

    }

}
