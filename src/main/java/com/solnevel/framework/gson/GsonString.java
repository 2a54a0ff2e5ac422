/*
 * Holds raw JSON text as a plain string so Gson can carry it through without parsing it.
 */
package com.solnevel.framework.gson;

/**
 * 
 * json字符串与GsonString对象之间相互转换之间的桥梁
 * 
 */
public class GsonString {
	private String gsonString;

	public void setString(String json) {
		gsonString = json;
	}

	public String getValue() {
		return gsonString;
	}

	@Override
	public String toString() {
		return gsonString;
	}

}
