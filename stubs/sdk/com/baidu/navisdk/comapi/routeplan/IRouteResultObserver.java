// Stand-in for the Baidu Navi SDK interface com.baidu.navisdk.comapi.routeplan.IRouteResultObserver
// (the SDK is not served by any registry here): told how a route calculation went.
package com.baidu.navisdk.comapi.routeplan;

public interface IRouteResultObserver {

	void onRoutePlanYawingSuccess();

	void onRoutePlanYawingFail();

	void onRoutePlanSuccess();

	void onRoutePlanStart();

	void onRoutePlanFail();

	void onRoutePlanCanceled();
}
