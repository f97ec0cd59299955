/*
 * Holds the setup the Robolectric tests share. One BookServer is started lazily and kept in a
 * static field for the whole JVM. Sign-in writes the same preference keys the app reads, a switch
 * sets the shadow connectivity state, and a polling wait drives the main looper.
 */
package com.renroro.app.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renroro.app.reader.utils.StorageUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import bookserver.BookServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and AppStart need of the host: the stand-in server, a signed-in user, waiting. */
public final class Host {
	private static BookServer server;

	/** Starts the stand-in server once, on a free port that IP_HOST then points at. */
	public static synchronized BookServer server() throws Exception {
		// Checked under the class lock so that concurrent callers share one server. start(0) takes
		// any free port, and the value it returns becomes the renroro.host property.
		if (server == null) {
			server = new BookServer(Path.of("stubs", "catalogue.tsv"));
			System.setProperty("renroro.host", "localhost:" + server.start(0));
		}
		return server;
	}

	/** Stores the user as the app's sign-in would. */
	public static void signIn(String userId) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(StorageUtils.USER_LOGIN_INFO, Context.MODE_PRIVATE).edit()
				.putString("user_id", userId).putString("user_name", "读者" + userId).commit();
	}

	/** Takes the network away, or gives a wifi connection. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app treats as offline; otherwise it gets a connected
		// wifi network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each pass idles the main looper so posted callbacks run, then sleeps 10 ms to let
		// background threads progress. The deadline is checked only after a false result, so a
		// condition that already holds returns at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
