// Stand-in for the Baidu Map SDK 2.x interface com.baidu.mapapi.MKGeneralListener (the SDK is not
// served by any registry here): BMapManager reports network and key problems through it.
package com.baidu.mapapi;

public interface MKGeneralListener {

	/** iError is one of the MKEvent.ERROR_NETWORK_* codes. */
	void onGetNetworkState(int iError);

	/** iError is MKEvent.ERROR_PERMISSION_DENIED when the key is refused. */
	void onGetPermissionState(int iError);
}
