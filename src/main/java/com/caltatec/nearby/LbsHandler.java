/*
 * Runs JJDDClient location lookups on the given Looper, chosen by message code: 1 does an initial
 * lookup, and 2 refreshes, then sends message 1 with the same arg2 to the nearby sub-handler. On
 * any exception, message 1 is sent there anyway, so the nearby flow still proceeds. After every
 * message, the static mac and cell id are reset.
 */
package com.caltatec.nearby;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltatec.Common;
import com.caltatec.JJDDClient;
import com.caltatec.lbs.JJDDNetWorkLocationManager;

public class LbsHandler extends Handler {
	private JJDDClient mClient;

	public LbsHandler(JJDDClient client, Looper looper) {
		super(looper);
		this.mClient = client;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			Message msgSend;
			switch (msg.what) {
			// initial location lookup
			case 1:
				mClient.mLocation.getLocationParamInfo();
				mClient.mLocation.getLocation(mClient.getMainLooper());
				break;

			// refresh location, then notify the nearby handler
			case 2:

				mClient.mLocation.getLocationParamInfo();
				mClient.mLocation.refreshAccessLocation(mClient.getMainLooper());

				// Handler.sendMessage sets the target to the receiving handler, so this message
				// goes to mNearbySubHandler, not back here.
				msgSend = obtainMessage();
				msgSend.arg2 = msg.arg2;
				msgSend.what = 1;
				mClient.mNearbyManager.mNearbySubHandler.sendMessage(msgSend);

				Common.show(mClient, "refesh  end ...");
				break;

			default:
				break;
			}

		} catch (Exception e) {
			mClient.mNearbyManager.mNearbySubHandler
					.sendEmptyMessage(1);

		}

		/**
		 * 清除上次信息缓存
		 */
		JJDDNetWorkLocationManager.mac = null;
		JJDDNetWorkLocationManager.mCellId = 0;

	}

}
