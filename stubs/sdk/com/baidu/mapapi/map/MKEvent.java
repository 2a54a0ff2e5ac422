// Stand-in for the Baidu Map SDK 2.x class com.baidu.mapapi.map.MKEvent (the SDK is not served by
// any registry here): the error codes handed to MKGeneralListener.
package com.baidu.mapapi.map;

public class MKEvent {
	public static final int ERROR_NETWORK_CONNECT = 2;
	public static final int ERROR_NETWORK_DATA = 3;
	public static final int ERROR_PERMISSION_DENIED = 300;
}
