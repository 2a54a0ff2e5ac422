package com.util;

import android.content.Context;
import android.text.Editable;

import com.entity.BuilderTypeAdapter;
import com.google.gson.Gson;
import com.google.myjson.GsonBuilder;

public class UtilGson {
    private static  com.google.myjson.Gson mMyGson;
    private static Gson mGson;
    
    public static synchronized  com.google.myjson.Gson getSpannableSringBuilderGson(Context context) {
        if (mMyGson == null) {
            mMyGson  = new GsonBuilder().registerTypeAdapter(Editable.class, new BuilderTypeAdapter(context)).create();
        }
        return mMyGson;
    }
    
    public static synchronized Gson getEmojiGson(Context context) {
        if (mGson == null) {
            mGson  = new com.google.gson.GsonBuilder().registerTypeAdapter(Editable.class, new BuilderTypeAdapter(context)).create();
        }
        return mGson;
    }
}
