/*
 * Turns HTTP response bodies and files into strings and parses them into a JSONObject or a list of
 * JSONObjects, accepting either a bare array or a stat/msg/data envelope. The connection-based
 * readers consume and close the connection. Failures come back as null or an empty list rather
 * than as exceptions.
 */
package com.caltatec.util;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.manager.DialogManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	/*
	 * 把连接的输入流转成String，读取后关闭流并断开连接，出错时返回null
	 */

	public static String convertStreamToString(HttpURLConnection conn) {
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		try {
			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// readLine drops line breaks, so lines are joined with nothing between them; this is
			// harmless for JSON but alters multi-line text.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			} catch (IOException e) {
				return null;
			}
		}
		return sb.toString();
	}

	/** [{obj},{}]格式的返回转JSONObject列表，返回"all"时为空列表 */
	public static ArrayList<JSONObject> streamToJsonList(
			HttpURLConnection conn) {
		try {
			String result = JSONUtil.convertStreamToString(conn);
			Common.logD(result);
			// A null body (a failed read) or a blank body gives null, so callers can tell a
			// missing answer from an empty list.
			if (result != null && !"".equals(result.trim())) {
				if ("all".equals(result)) {
					return new ArrayList<JSONObject>();
				} else {
					return stringToOldArrayList(result);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * [{obj},{}]转 arrayObject
	 */
	public static ArrayList<JSONObject> stringToOldArrayList(String result) {
		ArrayList<JSONObject> arrayObjectt = new ArrayList<JSONObject>();
		JSONArray array = null;
		try {
			array = new JSONArray(result);
		} catch (Exception e1) {
			return arrayObjectt;
		}
		try {
			for (int i = 0; i < array.length(); i++) {
				// A non-object element throws a ClassCastException, which is caught below, so
				// [{"a":1},2,{"b":2}] keeps only the first object.
				arrayObjectt.add((JSONObject) array.get(i));
			}
		} catch (Exception e) {
		}
		return arrayObjectt;
	}

	/* {"stat":0,"msg":"success","data":[]} 具有stat,msg,data的json格式转JSONObject列表，stat非0时提示msg并返回null */
	public static ArrayList<JSONObject> stringToNewArrayList(String result,
			final JJDDClient mClient) {
		Common.logD("---------------------" + result);
		JSONObject object;
		ArrayList<JSONObject> arrayObjectt = new ArrayList<JSONObject>();
		JSONArray array = null;
		try {
			object = new JSONObject(result);
			int stat = object.getInt("stat");
			if (stat == 0) {
				array = object.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					arrayObjectt.add((JSONObject) array.get(i));
				}
			} else {

				DialogManager.getInstance(mClient).showShortToast(
						object.getString("msg"));
				return null;
			}

		} catch (Exception e) {

			// Unlike stringToOldArrayList, a parse error, a missing stat or data key, or a
			// non-object element here discards the whole list and returns null without a toast.
			return null;
		}
		return arrayObjectt;
	}

	public static JSONObject stringToJsonObject(String result) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (Exception e) {
		}

		return jsonObject;
	}

	public static JSONObject streamToJsonObject(HttpURLConnection conn) {
		String result = "";
		if (conn == null) {
			return null;
		} else {
			try {
				// A failed read gives null, and stringToJsonObject turns that into null too
				// because it swallows every parse exception.
				result = convertStreamToString(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return stringToJsonObject(result);
		}
	}

	public static String convertStreamToString(FileInputStream input) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
