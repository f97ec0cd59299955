/*
 * Writes error logs only when the build config's LOG_SWITCH is true.
 */
package com.renroro.app.reader.utils;

import android.util.Log;

import com.renroro.app.book.BuildConfig;

public class LogUtil {
	public static void e(String tag, String msg) {
		if (BuildConfig.LOG_SWITCH) {
			Log.e(tag, msg);
		}
	}
}
