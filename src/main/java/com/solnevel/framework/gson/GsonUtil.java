/*
 * Hands out two shared Gson instances: a plain one built at class load, and one with
 * GsonStringTypeAdapter registered for GsonString, built on the first call and reused afterward.
 */
package com.solnevel.framework.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
	private static Gson defaultGson = new Gson();
	private static Gson mGsonSringBuilderGson;

	public static Gson getGson() {
		return defaultGson;
	}

	public static Gson getGsonSringBuilderGson() {
		if (mGsonSringBuilderGson == null) {
			mGsonSringBuilderGson = new GsonBuilder().registerTypeAdapter(GsonString.class, new GsonStringTypeAdapter()).create();
		}
		return mGsonSringBuilderGson;
	}
}
