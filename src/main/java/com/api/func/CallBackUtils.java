/*
 * Builds JavaScript call expressions from a callback name and an optional string argument. One
 * path URL-encodes the argument; the other escapes it for a single-quoted literal. A name that
 * already contains ')' gets the argument inserted before its last ')'.
 */
package com.api.func;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CallBackUtils {

	public static final String TAG = "CallBackUtils";

	/**
	 * Example: "done" becomes "done()", "done(1)" stays as it is, and null gives "".
	 */
	public static String getFunc(String func) {
		StringBuilder builder = new StringBuilder();
		if (func != null) {
			builder.append(func);
			if (!func.contains(")")) {
				builder.append("()");
			}
		}

		return builder.toString();
	}

	public static String getFunc(String func, String param) {
		String mUrl="";
		if (param == null) {
			mUrl=getFunc(func);
		} else {
			StringBuilder builder = new StringBuilder();
			if (func != null) {
				// With no ')' in func, param becomes the only quoted argument: "cb" with "a b"
				// gives "cb('a+b')" and then, after the replace below, "cb('a%20b')".
				if (!func.contains(")")) {
					builder.append(func);
					builder.append("('");
					try {
						builder.append(URLEncoder.encode(param, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					builder.append("')");
				} else {

					if (param != null) {
						// The param goes before the last ')'. "cb(1)" gives prefix "cb(1", hence
						// "cb(1,'x')". "cb()" gives prefix "cb(", which ends with '(', so no comma
						// is added: "cb('x')".
						String prefix = func.substring(0, func.lastIndexOf(")"));
						builder.append(prefix);
						builder.append(prefix.trim().endsWith("(") ? "'" : ",'");

						try {
							builder.append(URLEncoder.encode(param, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						builder.append("')");
					}
				}
			}
			// URLEncoder writes a space as '+' and a literal '+' as "%2B", so this turns spaces
			// into %20. It runs on the whole string, so any '+' in func changes too.
			mUrl=builder.toString().replace("+", "%20");
		}
	
		return mUrl;
	}

	/**
	 * Builds the same shapes as getFunc but escapes instead of encoding. When func contains ')'
	 * and param is null, the result is "".
	 */
	public static String getNoEncodeFunc(String func, String param) {
		StringBuilder builder = new StringBuilder();
		if (func != null) {
			if (!func.contains(")")) {
				builder.append(func);
				if (param == null) {
					builder.append("()");
					return builder.toString();
				}
				builder.append("('");
				builder.append(escapeJsString(param));
				builder.append("')");
			} else {
				if (param != null) {
					String prefix = func.substring(0, func.lastIndexOf(")"));
					builder.append(prefix);
					builder.append(prefix.trim().endsWith("(") ? "'" : ",'");
					builder.append(escapeJsString(param));
					builder.append("')");
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Makes value safe inside a single- or double-quoted JavaScript literal. It escapes
	 * backslashes, quotes, CR and LF, and U+2028/U+2029, which also end a line in JavaScript
	 * source. It writes '<' and '>' as hex escapes so no raw angle brackets remain. A null value
	 * is returned as null.
	 */
	private static String escapeJsString(String value) {
		if (value == null) {
			return value;
		}
		StringBuilder out = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\u2028':
				out.append("\\u2028");
				break;
			case '\u2029':
				out.append("\\u2029");
				break;
			case '<':
				out.append("\\x3c");
				break;
			case '>':
				out.append("\\x3e");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

}
