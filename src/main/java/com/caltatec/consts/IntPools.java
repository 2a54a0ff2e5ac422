/*
 * Shared static ints: the splash duration in milliseconds and the log_status values that DBManager
 * writes and filters on.
 */
package com.caltatec.consts;

import android.view.animation.Animation;

public class IntPools {

    public static int SPLASH_TIME = 1000;//闪屏时间

    public static int mNeedUpload = 0;     //代处理
    public static int mHasUpload = 1;      //已处理

    public static Animation Anim_Alpha;//透明度动画
}
