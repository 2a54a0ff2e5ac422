// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.model.NaviDataEngine (the SDK is not served
// by any registry here): the models the navi components share, by name ("RoutePlanModel").
package com.baidu.navisdk.model;

import java.util.HashMap;
import java.util.Map;

public class NaviDataEngine {

	private static final NaviDataEngine sInstance = new NaviDataEngine();
	private final Map<String, Object> mModels = new HashMap<String, Object>();

	public static NaviDataEngine getInstance() {
		return sInstance;
	}

	/** The model stored under name, or null. */
	public synchronized Object getModel(String name) {
		return mModels.get(name);
	}

	public synchronized void addModel(String name, Object model) {
		mModels.put(name, model);
	}
}
