package com.api.intent;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Intent的请求动作Filter.<br>
 * 
 * <b> 请参考 {@link IntentWeb} 、 {@link IntentMedia} 这两个类 </b>
 * 
 */
public abstract class IntentFilter {

	/**
	 * the name of the Activity.
	 */
	private String intentName;

	/**
	 * Instantiates a new intent filter.
	 * 
	 * @param intentName
	 *            the intent name
	 */
	public IntentFilter(String intentName) {
		// The facade compares this name with the requested name using TextUtils.equals. Only
		// filters with a matching name are asked to start the page.
		this.intentName = intentName;
	}

	/**
	 * Instantiates a new intent filter.
	 */
	@SuppressWarnings("unused")
	private IntentFilter() {
	}

	/**
	 * Start an activity for result.<br>
	 * 
	 * <b> 较方法:{@link #startActivity(Context, String, Map, Intent)} </b>
	 * 
	 * @param mCon
	 *            the m con
	 * @param intentName
	 *            the intent name
	 * @param intentValue
	 *            the intent value
	 * @return true, if successful
	 */
	public boolean startActivity(Context mCon, String intentName,
			Map<String, String> intentValue) {

		// Passes a null Intent, so the implementation must build its own; every filter in
		// IntentHome creates a fresh Intent when it gets null.
		return startActivity(mCon, intentName, intentValue, null);
	};

	/**
	 * Start an activity for result. <br>
	 * <b> 在使用Activity替代原来的Javascript类时，如果需要Activity执行后有返回值，那么会使用
	 * StartActivityForResult方法来启动Activity，请覆写该方法<b>
	 * 
	 * @param mCon
	 *            the Context use to start the activity
	 * @param intentValue
	 *            the map of the parameter
	 * @param intent
	 *            the Intent will be use the start the activity
	 * @return true, if successful.<br>
	 *         返回false，HTML处理将使用系统默认的处理方式处理请求
	 */
	public abstract boolean startActivity(Context mCon, String intentName,
			Map<String, String> intentValue, Intent intent);

	/**
	 * get the intent name.<br>
	 * 
	 * @return the intent name assigned by the constructor.
	 */
	public String getIntentName() {
		return intentName;
	}

	/**
	 * get the intent value.
	 * 
	 * @return the default intent value , the default value is null.
	 */
	public Map<String, String> getIntentValue() {
		// The base class always returns null. A subclass may override this to supply defaults.
		return null;
	}

}
