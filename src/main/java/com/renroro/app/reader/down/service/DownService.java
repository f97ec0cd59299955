/*
 * Runs each start request on its own background thread. The thread downloads the url extra to the
 * fileName extra inside the path extra and, when the name ends in .zip, unpacks it into path and
 * deletes the archive. It then broadcasts the result, and receivers that filter on ACTION match
 * the url extra to see which download ended. Each thread stops the service only for its own
 * startId, so other downloads that are still running keep it alive.
 */
package com.renroro.app.reader.down.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the extra "url" to "path"/"fileName", unpacks a zip into "path", and broadcasts
 * ACTION with the extras type (TYPE_DONE or TYPE_FAILED) and url.
 */
public class DownService extends Service {
	public static final String START_ACTION = "com.renroro.app.reader.down.service.DownService.START";
	public static final String ACTION = "com.yyxu.download.activities.DownloadListActivity";
	public static final int TYPE_DONE = 1;
	public static final int TYPE_FAILED = 3;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// With no intent there is no url, so this start ends at once.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = intent.getStringExtra("url");
				String path = intent.getStringExtra("path");
				// Stays TYPE_DONE unless an IOException is caught below.
				int type = TYPE_DONE;
				try {
					File file = new File(path, intent.getStringExtra("fileName"));
					StorageUtils.download(url, file);
					if (file.getName().endsWith(".zip")) {
						// Entries go into path itself, next to the downloaded archive.
						unzip(file, new File(path));
						file.delete();
					}
				} catch (IOException e) {
					LogUtil.e("DownService", url + ": " + e);
					type = TYPE_FAILED;
				}
				sendBroadcast(new Intent(ACTION).putExtra("type", type).putExtra("url", url));
				// Runs after the broadcast, whether the download worked or not.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed, pending downloads are not restarted.
		return START_NOT_STICKY;
	}

	private static void unzip(File zip, File dir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					// Folders are made here ahead of time; StorageUtils.save also makes each
					// file's parent folders, so archives without folder entries still unpack.
					target.mkdirs();
					continue;
				}
				try (InputStream in = zipFile.getInputStream(entry)) {
					StorageUtils.save(in, target);
				}
			}
		}
	}
}
