/*
 * Runs the store page and the search page in Robolectric against the local BookServer and prints
 * what each shows instead of asserting anything. The server is started first so that
 * HttpRequestUrl.IP_HOST points at it, and a user is signed in through shared preferences. Then
 * the store activity is built from a page URL and its loaded URL and error view are printed. The
 * search activity is built next, its ranking rows are awaited, and the rows and hot keywords are
 * printed.
 */
package com.renroro.app.reader;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renroro.app.book.R;
import com.renroro.app.reader.bookstore.BookStoreWebPageActivity;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.ui.SearchPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (see README): opens the store page and the search page against the
 * stand-in server and prints what each shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// server() sets the host that IP_HOST is built from, so it has to run before the page URL
		// below is put together.
		Host.server();
		Host.signIn("10001");
		BookStoreWebPageActivity store = Robolectric.buildActivity(BookStoreWebPageActivity.class,
				BookStoreWebPageActivity.newIntent(RuntimeEnvironment.getApplication(),
						"http://" + HttpRequestUrl.IP_HOST + "/android/store/index.jsp")).setup().get();
		System.out.println("== store page ==");
		// Prints the URL the WebView was last asked to load; this is null when the activity showed
		// its error view instead of loading.
		System.out.println("WebView loaded: " + shadowOf((WebView) store.findViewById(R.id.webview)).getLastLoadedUrl());
		System.out.println("error view: " + (store.llError.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		final SearchPageActivity search = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
		final ViewGroup rows = (ViewGroup) search.findViewById(R.id.llContainer);
		// Ranking rows arrive asynchronously, so the main looper is pumped until at least one is
		// added; printing sooner would show an empty list.
		Host.waitFor(() -> rows.getChildCount() > 0);
		System.out.println("== search page ==");
		System.out.println(text(search.findViewById(R.id.tvSearchTitle)));
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println(text(row.findViewById(R.id.tvIndex)) + ". " + text(row.findViewById(R.id.tvName))
					+ " / " + text(row.findViewById(R.id.tvAuthor)) + " - " + text(row.findViewById(R.id.tvDes)));
		}
		ViewGroup keywords = (ViewGroup) search.findViewById(R.id.keywordsFlow);
		StringBuilder line = new StringBuilder("keywords:");
		for (int i = 0; i < keywords.getChildCount(); i++) {
			line.append(' ').append(text(keywords.getChildAt(i)));
		}
		System.out.println(line);
	}

	private static CharSequence text(View view) {
		return ((TextView) view).getText();
	}
}
