/*
 * Runs StorageUtils.download on the AsyncTask background thread. Back on the UI thread it sends an
 * empty message to the handler, but only when the download worked.
 */
package com.renroro.app.reader.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * Saves a file (a book's cover) from params[0] to params[1]; when a handler is given it gets the
 * message what = params[3] on success.
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {
	private final Context context;
	private final Handler handler;
	/**
	 * Set from params in doInBackground and used later in onPostExecute.
	 */
	private int what;

	public DownloadTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params[3] must be a number and params needs at least four entries, or this throws before
		// any download starts.
		what = Integer.parseInt(params[3]);
		try {
			StorageUtils.download(params[0], new File(params[1]));
			return true;
		} catch (IOException e) {
			LogUtil.e(context.getClass().getSimpleName(), "DownloadTask " + params[0] + ": " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// A failure is only logged, so the handler hears only of successes.
		if (ok && handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
