// Stand-in for the Baidu Navi SDK interface com.baidu.navisdk.ui.routeguide.IBNavigatorListener (the
// SDK is not served by any registry here): what the turn-by-turn guidance tells its screen.
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.model.datastruct.LocData;
import com.baidu.navisdk.model.datastruct.SensorData;

public interface IBNavigatorListener {

	/** The guidance has ended; the screen should close. */
	int PAGE_JUMP_WHEN_GUIDE_END = 0;
	/** The route could not be planned; the screen should close. */
	int PAGE_JUMP_WHEN_ROUTE_PLAN_FAIL = 1;

	void onPageJump(int jumpTiming, Object arg);

	void onYawingRequestStart();

	void onYawingRequestSuccess();

	void notifyGPSStatusData(int status);

	void notifyLoacteData(LocData data);

	void notifyNmeaData(String nmea);

	void notifySensorData(SensorData data);

	void notifyStartNav();

	void notifyViewModeChanged(int mode);
}
