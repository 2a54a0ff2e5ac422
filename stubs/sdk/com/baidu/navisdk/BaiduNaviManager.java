// Stand-in for the Baidu Navi SDK class com.baidu.navisdk.BaiduNaviManager (the SDK is not served by
// any registry here). The stand-in engine (straight-line routes, see BNRoutePlaner) needs only a
// writable folder, so initEngine reports start, then success when sdcardDir is a writable folder and
// failure otherwise. No key service can be reached here, so the key is always reported unverified.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

import java.io.File;

public class BaiduNaviManager {

	private static final BaiduNaviManager sInstance = new BaiduNaviManager();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static BaiduNaviManager getInstance() {
		return sInstance;
	}

	public MapGLSurfaceView createNMapView(Activity activity) {
		MapGLSurfaceView view = new MapGLSurfaceView(activity);
		BNMapController.getInstance().setMapView(view);
		return view;
	}

	public void initEngine(Activity activity, final String sdcardDir,
			final BNaviEngineManager.NaviEngineInitListener initListener, final String key,
			final BNKeyVerifyListener verifyListener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (initListener != null) {
					initListener.engineInitStart();
					File dir = sdcardDir == null ? null : new File(sdcardDir);
					if (dir != null && dir.isDirectory() && dir.canWrite()) {
						initListener.engineInitSuccess();
					} else {
						initListener.engineInitFail();
					}
				}
				if (verifyListener != null) {
					if (key == null || key.length() == 0) {
						verifyListener.onVerifyFailed(-1, "no key given");
					} else {
						verifyListener.onVerifyFailed(-2, "key verification service unreachable");
					}
				}
			}
		});
	}
}
