/*
 * URL and param map that HttpUrlHelper reads, plus a header map.
 */
package com.caltatec.util.net;

import java.util.Map;

public interface Request {

	String getRequestUrl();

	Map<String, String> getRequestParam();

	Map<String, String> getRequestHeader();

}
