// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.model.RoutePlanModel (the SDK is not served
// by any registry here): the last route BNRoutePlaner computed, with its length and driving time
// written the way the SDK shows them.
package com.baidu.navisdk.model;

import android.content.Context;

import com.baidu.navisdk.model.datastruct.RoutePlanNode;

import java.util.Locale;

public class RoutePlanModel {

	private final RoutePlanNode mStart;
	private final RoutePlanNode mEnd;
	private final int mMeters;
	private final int mSeconds;

	public RoutePlanModel(RoutePlanNode start, RoutePlanNode end, int meters, int seconds) {
		mStart = start;
		mEnd = end;
		mMeters = meters;
		mSeconds = seconds;
	}

	public RoutePlanNode getStartNode() {
		return mStart;
	}

	public RoutePlanNode getEndNode() {
		return mEnd;
	}

	/** e.g. "850米" or "12.3公里". */
	public String getDistance() {
		if (mMeters < 1000) {
			return mMeters + "米";
		}
		return String.format(Locale.US, "%.1f公里", mMeters / 1000.0);
	}

	/** e.g. "25分钟" or "1小时5分钟" (at least one minute). */
	public String getTotalTime() {
		int minutes = Math.max(1, (mSeconds + 59) / 60);
		if (minutes < 60) {
			return minutes + "分钟";
		}
		return (minutes / 60) + "小时" + (minutes % 60) + "分钟";
	}

	/** The start node's name, or its coordinates in degrees when it has none. */
	public String getStartName(Context context, boolean shortName) {
		return nameOf(mStart);
	}

	/** The end node's name, or its coordinates in degrees when it has none. */
	public String getEndName(Context context, boolean shortName) {
		return nameOf(mEnd);
	}

	private static String nameOf(RoutePlanNode node) {
		if (node == null) {
			return "";
		}
		if (node.getName() != null && node.getName().length() > 0) {
			return node.getName();
		}
		return String.format(Locale.US, "%.5f,%.5f", node.getLatitudeE6() / 1E5, node.getLongitudeE6() / 1E5);
	}
}
