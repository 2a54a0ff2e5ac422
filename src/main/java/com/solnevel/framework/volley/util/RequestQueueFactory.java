/*
 * Lazily builds and starts one process-wide Volley RequestQueue that caches on disk in a "volley"
 * folder under the app cache directory and sends through a BigFileNetwork wrapping a
 * FileUploadHurlStack.
 */
package com.solnevel.framework.volley.util;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.solnevel.framework.volley.network.BigFileNetwork;
import com.solnevel.framework.volley.stack.FileUploadHurlStack;

import java.io.File;

public class RequestQueueFactory {

	private static final String DEFAULT_CACHE_DIR = "volley";

	private static RequestQueue queue;

	public static RequestQueue getRequestQueueInstance(Context context) {
		if (queue == null) {
			File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

			HttpStack stack = new FileUploadHurlStack();
			// 使用自定义的Network
			Network network = new BigFileNetwork(stack);

			queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
			// Started here, so callers receive a running queue; later calls return this instance
			// and ignore their context.
			queue.start();
		}
		return queue;
	}

}
