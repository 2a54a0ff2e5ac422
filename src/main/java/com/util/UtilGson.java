/*
 * Keeps two lazily built Gson instances, each registering BuilderTypeAdapter for Editable fields.
 * The synchronized getters ensure each instance is created only once.
 */
package com.util;

import android.content.Context;
import android.text.Editable;

import com.entity.BuilderTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UtilGson {
    private static  Gson mMyGson;
    private static Gson mGson;
    
    /**
     * The adapter keeps the context from the first call; contexts passed on later calls are
     * ignored.
     */
    public static synchronized  Gson getSpannableSringBuilderGson(Context context) {
        if (mMyGson == null) {
            mMyGson  = new GsonBuilder().registerTypeAdapter(Editable.class, new BuilderTypeAdapter(context)).create();
        }
        return mMyGson;
    }
    
    public static synchronized Gson getEmojiGson(Context context) {
        if (mGson == null) {
            mGson  = new GsonBuilder().registerTypeAdapter(Editable.class, new BuilderTypeAdapter(context)).create();
        }
        return mGson;
    }
}
