/*
 * Turns the buffered body into a typed object. The bytes are decoded as UTF-8, then parsed with
 * the instance's Gson, or the shared gGson, when mBackType is set, and into a plain JSONObject
 * otherwise. An empty body and any parse or decoding error go through handleJsonException. It
 * gathers the request URL, the response text and the post parameters into the log and into the
 * message of the BindDataException it throws.
 */
package com.net.callback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.net.exception.BindDataException;
import com.net.request.Request;
import com.solnevel.framework.gson.GsonString;
import com.solnevel.framework.util.LogDebugger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallback<T> extends AbstractBytesCallback<T> {

    public static final String TAG = "JsonCallback";


    private Gson mGson;
    /**
     * Shared by every instance that has no setGson value. Its adapter makes GsonString fields
     * receive the raw JSON text of their element.
     */
    public static final Gson gGson = new GsonBuilder().registerTypeAdapter(GsonString.class, new GsonStringTypeAdapter()).create();

    public JsonCallback<T> setGson(Gson gson) {
        mGson = gson;
        return this;
    }

    @SuppressWarnings("unchecked")
	@Override
    public T bindData2BackType() throws BindDataException {
        byte[] data = mOutputStream.toByteArray();
        
        String tempString = null;
        try {
            if (data != null && !"".equals(data) && data.length != 0) {
            	  tempString = new String(data, "UTF-8");
                        
                
                LogDebugger.gpsToFile("Menu", tempString);
                
                    Object result = null;
                    if(mBackType != null){
                        if(mGson == null){
                            result = gGson.fromJson(tempString,mBackType);
                        } else {
                            result = mGson.fromJson(tempString,mBackType);
                        }
                    } else {
                        // Without a back type, T has to be JSONObject; the unchecked cast below
                        // only fails where the caller uses the value.
                        final JSONObject resultJson = new JSONObject(tempString);
                        result = resultJson;
                    }
                    // Drops the buffer once parsed; the next getOutputStream call creates a new
                    // one.
                    mOutputStream = null;

                    return (T) result;
            } else {
                // An empty body is reported as a bind failure with a NullPointerException cause;
                // tempString is still null here.
                return handleJsonException(tempString, new NullPointerException("数据绑定出现空数据"));
            }
        } catch (JsonSyntaxException e) {
            return handleJsonException(tempString, e);
        } catch (UnsupportedEncodingException e) {
            return handleJsonException(tempString, e);
        } catch (JSONException e) {
            return handleJsonException(tempString, e);
        }
    }

    /**
     * Never returns normally; its T return type only lets callers write return around it. Logging
     * problems are swallowed so the BindDataException is still thrown, and without a live request
     * the message holds only the fixed prefix.
     */
    private T handleJsonException(String tempString, Exception e) throws BindDataException {
        Request req = mWeakRwquest.get();
        StringBuffer errors = new StringBuffer();
        if(req != null){
            try{
            LogDebugger.error(LogDebugger.FILE_SERVER_ERROR,"server","server response is not json data");
            errors.append("server response is not json data\r\n\r\n");
            LogDebugger.error(LogDebugger.FILE_SERVER_ERROR,"server","request url:"+req.getUrl());
            errors.append("request url:"+req.getUrl()+"\r\n\r\n");
            LogDebugger.error(LogDebugger.FILE_SERVER_ERROR,"server","response data:"+tempString);
            errors.append("response data:"+tempString+"\r\n\r\n");

            Map postParam = req.getPostParam();
            if(postParam != null){
                Set<String> set = postParam.keySet();
                if(set != null){
                    Iterator<String> iterator = set.iterator();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        LogDebugger.error(LogDebugger.FILE_SERVER_ERROR,"server","request param: "+key+"/"+req.getPostParam().get(key));
                        errors.append("request param: "+key+"/"+req.getPostParam().get(key)+"\r\n");
                    }
                }

            }
            } catch (Exception exe){
                exe.printStackTrace();
            }
        }
        throw new BindDataException("a JsonSyntaxException occurred in bindData function\r\n\r\n"+errors.toString(),e);
    }

    @Override
    public void onHasAnyException(Throwable e) {

    }

    static class GsonStringTypeAdapter implements  JsonDeserializer<GsonString>, JsonSerializer<GsonString>{


        @Override
        public GsonString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GsonString gsonString = new GsonString();
            // toString gives the element's JSON text, so a JSON string "abc" is stored with its
            // quotes and an object is stored in its serialized form.
            gsonString.setString(json.toString());
            return gsonString;
        }

        @Override
        public JsonElement serialize(GsonString src, Type typeOfSrc, JsonSerializationContext context) {
            return  new JsonPrimitive(src.toString());
        }

    }

}
