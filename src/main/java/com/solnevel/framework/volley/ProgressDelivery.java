/*
 * Moves progress callbacks onto the Android main thread. The single instance, created at class
 * load, wraps a main-looper Handler's post as an Executor. postProgress packs the two lengths and
 * the watcher into a ProgressWatchRunnable and queues it, so IProgress.postProgress runs later on
 * the main thread, in posting order.
 */
package com.solnevel.framework.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Delivers progress updates to the main thread.
 * 
 */
public class ProgressDelivery {

	/** Used for posting responses to the main thread. */
	private final Executor mResponsePoster;

	private static ProgressDelivery mDelivery = new ProgressDelivery(new Handler(Looper.getMainLooper()));

	private ProgressDelivery(final Handler handler) {
		mResponsePoster = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	public Executor getExecutor() {
		return mResponsePoster;
	}

	public static ProgressDelivery getInstance() {
		return mDelivery;
	}

	/**
	 * The lengths are copied into the runnable at call time, so each queued update reports the
	 * values of its own call.
	 */
	public void postProgress(long currentLength, long totleLength, IProgress watcher) {
		mResponsePoster.execute(new ProgressWatchRunnable(currentLength, totleLength, watcher));

	}

	class ProgressWatchRunnable implements Runnable {
		private long currentLength;
		private long totleLength;
		private IProgress watcher;

		public ProgressWatchRunnable(long currentLength, long totleLength, IProgress watcher) {
			this.currentLength = currentLength;
			this.totleLength = totleLength;
			this.watcher = watcher;
		}

		@Override
		public void run() {
			watcher.postProgress(currentLength, totleLength);
		}
	}
}
