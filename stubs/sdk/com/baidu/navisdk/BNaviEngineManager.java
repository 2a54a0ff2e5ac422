// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.BNaviEngineManager (the SDK is not served
// by any registry here): holds the engine start-up listener type.
package com.baidu.navisdk;

public class BNaviEngineManager {

	public interface NaviEngineInitListener {

		void engineInitSuccess();

		void engineInitStart();

		void engineInitFail();
	}
}
