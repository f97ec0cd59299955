/*
 * Wraps a single Volley queue in static calls. init replaces the queue, and addRequest and
 * cancelAll use whichever queue init last made.
 */
package com.renroro.app.reader.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, readied by PocketreadingApplication.
 */
public class RequestManager {
	/**
	 * Null until init runs, so calls made before then throw.
	 */
	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static void addRequest(Request<?> request, Object tag) {
		if (tag != null) {
			// A null tag leaves the request untagged, so cancelAll cannot reach it by tag.
			request.setTag(tag);
		}
		mRequestQueue.add(request);
	}

	public static void cancelAll(Object tag) {
		mRequestQueue.cancelAll(tag);
	}
}
