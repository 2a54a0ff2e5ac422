// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.model.datastruct.SensorData (the SDK is not
// served by any registry here): a compass reading the guidance reports to IBNavigatorListener.
package com.baidu.navisdk.model.datastruct;

public class SensorData {
	/** degrees clockwise from north */
	public float direction;
	public int accuracy;
}
