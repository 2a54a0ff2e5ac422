/*
 * Turns a response body into T. The bytes are decoded with the charset from the response headers.
 * With clazz set, Gson maps the text into T using this request's Gson or the shared one; without
 * clazz, a JSONObject is returned through an unchecked cast. Charset, Gson syntax and JSON errors
 * become ParseError, so Volley routes them to deliverError and the registered callback.
 */
package com.solnevel.framework.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnevel.framework.gson.GsonUtil;
import com.solnevel.framework.util.Trace;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将数据通过Gson转化成对象，未设置clazz时返回JSONObject<BR>
 */
public class GsonRequest<T> extends BaseRequest<T> {
	/**
	 * Shared by every GsonRequest and used whenever setGson has not given this request its own
	 * instance.
	 */
	protected final static Gson gGson = GsonUtil.getGsonSringBuilderGson();
	protected Class<T> clazz;
	private Gson mGson;

	public GsonRequest<T> setClazz(Class<T> clazz) {
		this.clazz = clazz;
		return this;
	}

	public GsonRequest(String url) {
		super(url);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result = null;
		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			if (isLogAble()) {
				Trace.d(TAG, String.format("result is %s", json));
			}
			T json2 = null;
			if (clazz != null) {
				json2 = (mGson != null ? mGson : gGson).fromJson(json, clazz);
			} else {
				// A body that is not a JSON object, such as an array, throws JSONException and
				// becomes a ParseError.
				JSONObject jo = new JSONObject(json);
				// Erased cast: T should be JSONObject here, or the mismatch surfaces where the
				// caller uses the value.
				json2 = (T) jo;
			}
			result = Response.success(json2,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	/**
	 * Overrides the shared Gson for this request only; null falls back to it.
	 */
	public void setGson(Gson gson) {
		mGson = gson;
	}
}
