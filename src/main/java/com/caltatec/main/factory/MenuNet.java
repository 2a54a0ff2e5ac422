package com.caltatec.main.factory;

import android.os.AsyncTask;

import com.caltatec.main.Home;
import com.dalvelix.MenuCallback;
import com.entity.ParamMenuItem;
import com.solnevel.framework.util.Trace;
import com.task.ParamInit;

import java.util.ArrayList;

/**
 * Loads Home's menus: the sliding list (ParamMenuItem "menu") and the tool bar ("tool_bar"), as
 * stored by menu/index or, before its first reply, as seeded from the asset menuconfig. They are
 * read off the main thread and handed to the MenuCallback on it.
 */
public class MenuNet {
	public static final String TAG = "MenuNet";
	private Home mHome;
	private MenuCallback mCallback;

	public MenuNet(Home home) {
		mHome = home;
	}

	public void setCallBackListener(MenuCallback callback) {
		mCallback = callback;
	}

	/**
	 * @param isRefresh false on Home's start (the first page is then opened), true when a new
	 *                  menu/index reply arrived
	 */
	public void bornMenu(final boolean isRefresh) {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<ParamMenuItem> listMenus;
			ArrayList<ParamMenuItem> numMenus;

			@Override
			protected Void doInBackground(Void... params) {
				listMenus = ParamInit.getListMenu(mHome);
				try {
					numMenus = ParamInit.getNumMenu(mHome);
				} catch (Exception e) {
					Trace.e(TAG, "tool bar menu unreadable: " + e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mCallback != null && !mHome.isFinishing()) {
					mCallback.menuReady(listMenus == null ? new ArrayList<ParamMenuItem>() : listMenus,
							numMenus == null ? new ArrayList<ParamMenuItem>() : numMenus, isRefresh);
				}
			}
		}.execute();
	}
}
