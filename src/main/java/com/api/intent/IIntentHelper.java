package com.api.intent;

import java.util.List;
import java.util.Map;

/**
 * 开放接口管理接口. <br>
 */
public interface IIntentHelper {

	/**
	 * 注册对应类. <br>
	 * 
	 * @param classMap
	 *            the map to register the class
	 */
	void registerClass(Map<String, Class> classMap);

	/**
	 * 注册对应Intent的Filter.<br>
	 * 
	 * <b>一般来说，Intent替代原Activity类，有时候会有些特殊功能，需要处理 Intent和Activity对应的问题，则需要自定义
	 * IntentFilter.</b>
	 * 
	 * @param intentFilterList
	 *            the list to add in the new IntentFilter
	 */
	void registerIntentFilter(List<IntentFilter> intentFilterList);

	/**
	 * 注册对应Activity的RequestCode.<br>
	 * 
	 * <b>为了使外部Activity能返回结果集给HTML使用，需要注册参数 </b>
	 * 
	 * @param requestCodeMap
	 *            the map for RequestCode
	 */
	void registerRequestCode(Map<String, Integer> requestCodeMap);

	/**
	 * 注册对应Activity的结果处理. <br>
	 * 
	 * <b> 为了使第三方Activity能返回结果集给HTML使用 </b>
	 * 
	 * @param resultFilterList
	 *            the list to add in the Activity's ResultFilter
	 */
	void registerResultFilter(List<ResultFilter> resultFilterList);
}
