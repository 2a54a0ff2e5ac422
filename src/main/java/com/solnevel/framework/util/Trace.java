/*
 * Logging and toast helpers. Log calls reach android.util.Log only while LogDebugger.on is true
 * and the message is non-null. Toasts are centered and use the Context stored by initTrace, so
 * that call must come first; mHandler, bound to the main looper, carries toast work onto the UI
 * thread from any caller. showToast, toastThread and stopToast share mToast to repeat one toast
 * for a chosen time.
 */
package com.solnevel.framework.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A Log Utils with Toast helpers
 * 
 */

public class Trace {

	/**
	 * The global log tag.
	 */

	public static final String TAG = "JJDD_LOG";
	public static final String CRASH_TAG = "Crash";
	public static final Handler mHandler = new Handler(Looper.getMainLooper());
	public static Toast mToast;
	public static String CACHE_TAG = "3_Cache";

	private static Context gApp;

	public static void initTrace(Context context) {
		gApp = context;
	}

	/********************* Debug Log **************** */
	public static void d(String sMessage) {
		if (LogDebugger.on) {
			d(TAG, sMessage);
		}
	}

	public static void d(String sTag, String sMessage) {
		if (LogDebugger.on && sMessage != null) {
			// Prefixes the calling thread's name; e(String) does the same, while w and i log the
			// message as given.
			Log.d(sTag, Thread.currentThread().getName() + ":" + sMessage);
		}
	}

	/********************* Err Log ****************** */
	public static void w(String sTag, String sMessage) {
		if (LogDebugger.on && sMessage != null) {
			Log.w(sTag, sMessage);
		}
	}

	public static void e(String sMessage) {
		if (LogDebugger.on && sMessage != null) {
			e(TAG, Thread.currentThread().getName() + ":" + sMessage);
		}
	}

	public static void e(String sTag, String sMessage) {
		if (LogDebugger.on && sMessage != null) {
			Log.e(sTag, sMessage);
		}
	}

	/********************* Information Log ********* */
	public static void i(String mMsg) {
		if (LogDebugger.on && mMsg != null) {
			Log.i(TAG, mMsg);
		}
	}

	public static void i(String mTag, String mMsg) {
		if (LogDebugger.on && mMsg != null) {
			Log.i(mTag, mMsg);
		}
	}

	/********************* Toast ******************* */
	public static void showShortToast(final String content) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// This local mToast shadows the static field, so these one-shot toasts are not
				// reached by stopToast.
				Toast mToast = Toast.makeText(gApp, content, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		});
	}

	public static void showShortToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast mToast = Toast.makeText(gApp, resId, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		});
	}

	public static void showLongToast(final String content) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast mToast = Toast.makeText(gApp, content, Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		});
	}

	public static void showLongToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast mToast = Toast.makeText(gApp, resId, Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		});
	}

	/**
	 * Starts toastThread on the main thread and a background thread that sleeps length
	 * milliseconds before calling stopToast; length 5000 shows the toast at about 0, 2000 and 4000
	 * ms, then cancels it near 5000.
	 */
	public static void showToast(String content, final long length) {
		mToast = Toast.makeText(gApp, content, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mHandler.post(toastThread);

		Thread timeThread = new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt ends the wait early, but stopToast still runs.
					Thread.sleep(length);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopToast();
			}
		};
		timeThread.start();
	}

	public static Runnable toastThread = new Runnable() {
		@Override
		public void run() {
			if (mToast != null) {
				mToast.show();
			}
			// Reschedules itself every 2000 ms, so the toast keeps reappearing until stopToast
			// removes this callback.
			mHandler.postDelayed(toastThread, 2000);
		}
	};

	public static void stopToast() {
		// Off the main thread it reposts itself and returns, so removeCallbacks and cancel run on
		// the UI thread; the timer thread reaches stopToast through this branch.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopToast();
				}
			});
			return;
		}
		mHandler.removeCallbacks(toastThread);
		mToast.cancel();
	};
}
