/*
 * Debounces clicks with one static timestamp shared by every caller.
 */
package com.util;

public class ClickHelper {

	private ClickHelper() {
	}

	private static ClickHelper instanse;

	private static long lastTime = -1;

	public ClickHelper getInstanse() {
		if (instanse == null) {
			instanse = new ClickHelper();
		}
		return instanse;
	}
	
	public static boolean isLongFastDoubleClick() {
		return isFastDoubleClick(1500);
	}
	
	public static boolean isFastDoubleClick() {
		return isFastDoubleClick(500);
	}

	/**
	 * Each call records the current time, even when it returns true; the first call returns false
	 * because lastTime starts at -1, and a second call 300 ms later with defValue 500 returns
	 * true.
	 */
	public static boolean isFastDoubleClick(long defValue) {
		long nowTime = System.currentTimeMillis();
		long tick = (nowTime - lastTime);
		lastTime = nowTime;
		if (tick < defValue) {
			return true;
		}
		return false;
	}
	
}
