// Stand-in for BaseHelper of the Alipay secure-pay client kit (com.alipay, not served by any registry
// here): parses the pay service's answer.
package com.alipay;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {

	/**
	 * Turns "key={value};key2={value2}" (split on split) into a JSONObject; the braces around a
	 * value are dropped. Parts without '=' are skipped.
	 */
	public static JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();
		if (src == null) {
			return json;
		}
		for (String part : src.split(split)) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			if (value.startsWith("{") && value.endsWith("}")) {
				value = value.substring(1, value.length() - 1);
			}
			try {
				json.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
