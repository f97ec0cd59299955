/*
 * Shows toasts through a lazily made shared instance or through the static call.
 */
package com.renroro.app.reader.utils;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
	private static Toaster instance;

	/**
	 * The context is not used; one instance serves all callers.
	 */
	public static synchronized Toaster getInstance(Context context) {
		if (instance == null) {
			instance = new Toaster();
		}
		return instance;
	}

	public void toast(Context context, String msg, int ms) {
		showToast(context, msg, ms);
	}

	/** Shows msg for about ms milliseconds (Toast knows only short and long). */
	public static void showToast(Context context, String msg, int ms) {
		// 3000 ms gives LENGTH_LONG, and 2000 ms or less gives LENGTH_SHORT.
		Toast.makeText(context, msg, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
