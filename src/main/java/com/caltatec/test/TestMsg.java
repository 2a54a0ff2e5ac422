/*
 * Builds a JSON object with a string "fid" and an integer "status", then prints its compact text
 * to standard error above a hand-written JSON string so the two can be read side by side.
 */
package com.caltatec.test;

import android.test.AndroidTestCase;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMsg extends AndroidTestCase {

	@SuppressWarnings("deprecation")
	public void api_get_chat() {

	}

	@SuppressWarnings("deprecation")
	public void hadread() {

	}

	public void postMsg() {

	}

	public void json() {
		JSONObject json = new JSONObject();
		try {
			json.put("fid", "12312421412");
			json.put("status", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.err.println(json.toString());
		System.err.println("{\"fid\":\"12312421412\",\"pay_card\":1}");
	}

}
