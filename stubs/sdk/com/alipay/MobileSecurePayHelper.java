// Stand-in for MobileSecurePayHelper of the Alipay secure-pay client kit (com.alipay, not served by
// any registry here): tells whether the Alipay secure-pay service app is installed. Nothing is
// installed from here.
package com.alipay;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {

	/** The package of the Alipay secure-pay service. */
	static final String SERVICE_PACKAGE = "com.alipay.android.app";

	private final Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	public boolean isMobile_spExist() {
		try {
			mContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether payment can go ahead: the service must be installed. */
	public boolean detectMobile_sp() {
		return isMobile_spExist();
	}
}
