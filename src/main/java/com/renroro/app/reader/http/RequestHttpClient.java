/*
 * Keeps one shared instance. Each call opens a fresh HTTP client, runs a GET whose answer the
 * given handler reads, and then shuts the client down.
 */
package com.renroro.app.reader.http;

import android.content.Context;

import com.renroro.app.reader.response.CommonResponseHandler;
import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Blocking calls to the book server; callers run them off the UI thread.
 */
public class RequestHttpClient {
	private static final RequestHttpClient instance = new RequestHttpClient();

	public static RequestHttpClient getInstance() {
		return instance;
	}

	/** Tells the server that the user put the book on (type "1") the shelf. */
	public void synCloudBook(CommonResponseHandler handler, Context context, String bookId, String type) {
		// user_id comes from the sign-in preferences and is "" when nobody has signed in.
		String url = String.format(HttpRequestUrl.SYN_CLOUD_BOOK,
				StorageUtils.getUserLoginInfo(context, "user_id"), bookId, type);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Errors, including the handler's exception for a status of 300 or above, are only
			// logged and never reach the caller.
			client.execute(new HttpGet(url), handler);
		} catch (Exception e) {
			LogUtil.e("RequestHttpClient", "synCloudBook: " + e);
		} finally {
			// Releases the connections whether the call worked or not.
			client.getConnectionManager().shutdown();
		}
	}
}
