/*
 * Keeps the app's external storage folders and the sign-in lookup, and moves bytes from a URL or
 * stream into files. download checks the HTTP status and passes the body to save, which
 * DownService also uses for zip entries.
 */
package com.renroro.app.reader.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageUtils {
	/**
	 * Computed once, when the class loads, from the external storage path.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/renroro/";
	/** the books read online, a folder per book id */
	public static final String ONLINE_FILE_ROOT = ROOT + "online/";
	/** the shelf's covers */
	public static final String BOOKSHELF_FILE_ROOT = ROOT + "bookshelf/";
	/** the preferences where the app's sign-in keeps user_id and user_name */
	public static final String USER_LOGIN_INFO = "user_login_info";

	public static String getUserLoginInfo(Context context, String key) {
		// Returns "" for a key that is not stored.
		return context.getSharedPreferences(USER_LOGIN_INFO, Context.MODE_PRIVATE).getString(key, "");
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void delete(File file) {
		// listFiles gives null for a plain file, so the loop is skipped and only the file itself
		// is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Runs after the children are gone, since a folder must be empty before it can be deleted;
		// a failed delete is not reported.
		file.delete();
	}

	public static void download(String url, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Only 200 counts; any other code, such as 404, throws an IOException with the status
			// in its message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				save(in, target);
			}
		} finally {
			// Frees the connection whether saving worked or not.
			connection.disconnect();
		}
	}

	public static void save(InputStream in, File target) throws IOException {
		// Makes missing parent folders; an existing target is overwritten.
		target.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB pieces until read returns -1 at the end of the stream; the caller
			// closes in.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		}
	}
}
