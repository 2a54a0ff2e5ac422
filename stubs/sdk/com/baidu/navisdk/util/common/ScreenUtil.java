// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.util.common.ScreenUtil (the SDK is not
// served by any registry here).
package com.baidu.navisdk.util.common;

import android.content.Context;

public class ScreenUtil {

	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
