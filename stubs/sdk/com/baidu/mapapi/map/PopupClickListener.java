// Stand-in for the Baidu Map SDK 2.x interface com.baidu.mapapi.map.PopupClickListener (the SDK is
// not served by any registry here).
package com.baidu.mapapi.map;

public interface PopupClickListener {

	/** index is the position, in the array given to showPopup, of the bitmap tapped. */
	void onClickedPopup(int index);
}
