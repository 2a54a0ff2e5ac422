package com.dalvelix;

import com.eltevan.entity.LBSLocation;

/**
 * Success and failure callbacks both receive an LBSLocation argument.
 */
public interface ConvertLocationCallback {
	/**
	 * 位置转换回调
	 * @param gps
	 */
	public void convertLocatonCallback(LBSLocation gps);
	
	
	/**
	 * 位置转换失败回调
	 * @param gps
	 */
	public void convertLocatonFailCallback(LBSLocation gps);
}
