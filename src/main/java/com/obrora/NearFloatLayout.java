/*
 * Intercepts every ACTION_DOWN, so whole gestures go to this layout rather than its children.
 * ACTION_MOVE and ACTION_UP return false, and other actions follow RelativeLayout's default.
 */
package com.obrora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NearFloatLayout extends RelativeLayout {
    
    public NearFloatLayout(Context context) {
        super(context);
    }
    
    public NearFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NearFloatLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            
            return false;
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Once down is intercepted, the children receive no events for that gesture.
                return true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
