/*
 * Checks that BaseStoreWebFragment hands its work to subclass hooks. Page records each hook call
 * in order. This shows that attaching the fragment loads data for the signed-in user, that
 * app-scheme links become addBookShelf and reward calls with their parsed parameters, and that a
 * refresh with an empty user id shows the error page. Links the base does not route to a hook
 * start a new activity that carries the URL.
 */
package com.renroro.app.reader.bookstore;

import android.support.v4.app.FragmentActivity;

import com.renroro.app.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseStoreWebFragmentTest {

	/** A store page of the rest of the app, as it subclasses the base. */
	public static class Page extends BaseStoreWebFragment {
		/**
		 * Hooks append in the order they are called; the assertion compares the whole list, so any
		 * extra or reordered call fails it.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void go2LoginPage() {
		}

		@Override
		protected void loadFinish() {
		}

		@Override
		protected void invisibleErrorPage() {
		}

		@Override
		protected void showErrorPage() {
			calls.add("error");
		}

		@Override
		protected void setClientInfo() {
		}

		@Override
		public void loadWebData(Map<String, String> map) {
			calls.add("load " + map.get("userId"));
		}

		@Override
		public void addBookShelf(HashMap<String, String> map) {
			calls.add("addtoshelf " + map.get("bookid"));
		}

		@Override
		public void reward(HashMap<String, String> map) {
			calls.add("reward " + map.get("amount"));
		}
	}

	@Test
	public void refreshPageStatusAndLinksRouteThroughTheSubclass() {
		Host.signIn("u-frag");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Page page = new Page();
		host.getSupportFragmentManager().beginTransaction().add(page, "page").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		page.customUrl("zhulang://app/addtoshelf?version=1.0.0&bookid=1001");
		page.customUrl("zhulang://app/reward?amount=5");
		// An empty user id makes refreshPageStatus take the error path instead of loading again.
		Host.signIn("");
		page.refreshPageStatus();
		assertEquals(Arrays.asList("load u-frag", "addtoshelf 1001", "reward 5", "error"), page.calls);

		page.customUrl("zhulang://app/search?key=x");
		assertEquals("zhulang://app/search?key=x", shadowOf(host).getNextStartedActivity().getStringExtra("url"));
		page.customUrl("http://localhost/book");
		assertEquals("http://localhost/book", shadowOf(host).getNextStartedActivity().getStringExtra("url"));
	}
}
