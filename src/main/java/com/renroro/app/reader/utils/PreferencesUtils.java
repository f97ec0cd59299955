/*
 * Reads and writes strings in one private preferences file of the app.
 */
package com.renroro.app.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
	private static final String NAME = "renroro_preferences";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** @return the value, or "" when unset */
	public static String getString(Context context, String key) {
		// Empty stands for unset, so a stored empty string cannot be told apart from a missing
		// key.
		return preferences(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		// apply writes to disk in the background; a read right after already sees the new value in
		// memory.
		preferences(context).edit().putString(key, value).apply();
	}
}
