/*
 * Hook run on a result before the per-request callback. Its int result uses these codes: 0 is the
 * default, 1 (BREAK) stops further handling, and 2 (CONTINU) carries on.
 */
package com.net.request;

import android.content.Context;

/**
 * 
 * 
 * 
 * 包装一个请求全局的回调策略接口，通过全局的配置如果返回服务器错误信息，比如cookie出现问题通过该接口进行全局回调处理，
 * 比如显示一个全局登录框。
 * 
 * 
 */
public interface IGlobalCallbackHandle {

	public static final int BREAK_GLOBAL_CODE = 1;
	public static final int CONTINU_GLOBAL_CODE = 2;
	public static final int DEFAULE_GLOBAL_CODE = 0;

	/**
	 * 
	 * @param netModel
	 * @param context
	 * @return 1中断执行，剩下的可以自定义(通过implement定义自己的code)
	 */
	int handleBeforeCallback(Object netModel, Context context);

}
