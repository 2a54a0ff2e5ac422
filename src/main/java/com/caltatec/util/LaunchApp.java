package com.caltatec.util;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.caltatec.JJDDClient;
import com.caltatec.js.ClientJsInterface;

import java.io.File;

/**
 * Opens another app for the page (client.launchApp / client.isInstallApp). When the app is not
 * installed, installMode says how to get it; the download, market and install steps are the
 * ClientJsInterface ones the page can also call directly.
 */
public class LaunchApp {

	/** appPath is the URL of the APK; it is saved as fileName on external storage and installed. */
	public static final int INSTALL_BY_DOWNLOAD = 0;
	/** The market page of the package is opened. */
	public static final int INSTALL_BY_MARKET = 1;
	/** appPath is a folder on the device holding fileName, an APK that is installed. */
	public static final int INSTALL_FROM_FILE = 2;

	private final JJDDClient mClient;

	public LaunchApp(JJDDClient client) {
		mClient = client;
	}

	public boolean isInstallApp(String pkg) {
		try {
			mClient.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts pkg when it is installed (and then closes this client if isExit); otherwise gets it
	 * as installMode says. An unknown installMode does nothing.
	 */
	public void launchApp(String pkg, int installMode, String appPath, String fileName,
			boolean isExit) {
		if (isInstallApp(pkg)) {
			Intent intent = mClient.getPackageManager().getLaunchIntentForPackage(pkg);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mClient.startActivity(intent);
				if (isExit) {
					mClient.killSelf();
				}
				return;
			}
		}
		ClientJsInterface client = mClient.mViewManager.mClientJsInterface;
		switch (installMode) {
		case INSTALL_BY_DOWNLOAD:
			client.downloadApp(appPath, fileName, isExit);
			break;
		case INSTALL_BY_MARKET:
			client.goMarket(pkg);
			break;
		case INSTALL_FROM_FILE:
			client.install(new File(appPath, fileName).getAbsolutePath(), isExit);
			break;
		default:
			break;
		}
	}
}
