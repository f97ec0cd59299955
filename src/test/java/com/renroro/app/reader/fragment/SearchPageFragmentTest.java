/*
 * Tests SearchPageFragment inside SearchPageActivity against the local BookServer. It covers the
 * ranking list, the hot keyword flow, the history and suggestion dropdown of the input, and the
 * screens each pick opens. The fragment loads asynchronously, so tests build the activity and then
 * poll with Host.waitFor until rows appear. Tests that change shared server state, such as the hot
 * keys or a stopped server, restore it in finally blocks because the server lives for the whole
 * JVM.
 */
package com.renroro.app.reader.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renroro.app.book.R;
import com.renroro.app.reader.Host;
import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.constants.Constant;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.ui.BookInfoActivity;
import com.renroro.app.reader.ui.SearchPageActivity;
import com.renroro.app.reader.ui.SearchResultListActivity;
import com.renroro.app.reader.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchPageFragmentTest {
	private BookServer server;
	private SearchPageActivity activity;
	private AutoCompleteTextView input;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.signIn("u-search");
	}

	private SearchPageFragment open() {
		activity = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
		input = (AutoCompleteTextView) activity.findViewById(R.id.actInput);
		// The fragment sits in android.R.id.content, so it is looked up by that id.
		return (SearchPageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private SearchPageFragment openLoaded() throws Exception {
		SearchPageFragment fragment = open();
		Host.waitFor(() -> rows().getChildCount() > 0);
		return fragment;
	}

	private ViewGroup rows() {
		return (ViewGroup) activity.findViewById(R.id.llContainer);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> keywords() {
		ViewGroup flow = (ViewGroup) view(R.id.keywordsFlow);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < flow.getChildCount(); i++) {
			words.add(((TextView) flow.getChildAt(i)).getText().toString());
		}
		return words;
	}

	/** The dropdown's rows, "*" in front of those styled as history. */
	private List<String> dropdown() {
		ListAdapter adapter = input.getAdapter();
		List<String> items = new ArrayList<String>();
		// The adapter is null before anything was typed, which gives an empty list. Each row is
		// built against flInput only to see which of its two text views is visible.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, (ViewGroup) view(R.id.flInput));
			boolean history = row.findViewById(R.id.online_user_list_item_textview_history).getVisibility() == View.VISIBLE;
			items.add(history ? "*" + text(row, R.id.online_user_list_item_textview_history)
					: text(row, R.id.online_user_list_item_textview));
		}
		return items;
	}

	/** The shown dropdown: a tap on a row, or, by the keyboard, its pick (the item click). */
	private void dropdownRow(int position, boolean tap) {
		// The dropdown is the popup window Robolectric saw last, and its content view is the
		// ListView.
		ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		if (tap) {
			// A tap runs the row view's own click handler, while the item click goes through the
			// list's OnItemClickListener, so both paths can be exercised.
			list.getAdapter().getView(position, null, list).performClick();
		} else {
			list.performItemClick(null, position, 0);
		}
	}

	private Intent nextStarted(Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void openingShowsTheRankingTheTitleAndTheKeywordsAndCachesThem() throws Exception {
		openLoaded();
		assertEquals(10, rows().getChildCount());
		View first = rows().getChildAt(0);
		assertEquals(Arrays.asList("1", "斗破苍穹", "天蚕土豆", "少年萧炎在斗气大陆上的逆袭之路。"), Arrays.asList(text(first, R.id.tvIndex),
				text(first, R.id.tvName), text(first, R.id.tvAuthor), text(first, R.id.tvDes)));
		assertEquals("10", text(rows().getChildAt(9), R.id.tvIndex));
		// The third row still uses the first background and the fourth uses the second, so the
		// switch comes after the top three.
		assertEquals(R.drawable.number_bg1,
				shadowOf(rows().getChildAt(2).findViewById(R.id.tvIndex).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.number_bg2,
				shadowOf(rows().getChildAt(3).findViewById(R.id.tvIndex).getBackground()).getCreatedFromResId());
		assertEquals("热门搜索 TOP10", text(activity.getWindow().getDecorView(), R.id.tvSearchTitle));
		assertEquals(8, keywords().size());
		assertEquals(View.GONE, view(R.id.llLoading).getVisibility());

		// Reopening offline still shows the ranking cached by the previous open, along with a
		// network toast.
		Host.network(false);
		openLoaded();
		assertEquals("斗破苍穹", text(rows().getChildAt(0), R.id.tvName));
		assertEquals("获取失败，请检查网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyListingFewerKeywordsThanItAnnouncesShowsThoseListed() throws Exception {
		List<String> all = new ArrayList<String>(server.hotKeys);
		// Cuts the server's hot keys to the first three; the finally block adds the rest back so
		// later tests see all of them.
		server.hotKeys.retainAll(all.subList(0, 3));
		try {
			openLoaded();
			assertEquals(3, keywords().size());
		} finally {
			server.hotKeys.addAll(all.subList(3, all.size()));
		}
	}

	@Test
	public void withoutRankingTheErrorViewShowsAndRetryLoadsRankingAndKeywords() throws Exception {
		Host.network(false);
		open();
		Host.waitFor(() -> view(R.id.llError).getVisibility() == View.VISIBLE);
		Host.network(true);
		// With the network on but the server stopped, retry fails with a different toast from the
		// offline case.
		server.stop();
		try {
			view(R.id.btnRetry).performClick();
			Host.waitFor(() -> view(R.id.llError).getVisibility() == View.VISIBLE);
			assertEquals("获取失败，请稍候再试", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarts on the same port parsed from IP_HOST, so URLs already built still reach the
			// server.
			server.start(Integer.parseInt(HttpRequestUrl.IP_HOST.split(":")[1]));
		}
		view(R.id.btnRetry).performClick();
		Host.waitFor(() -> rows().getChildCount() == 10 && view(R.id.llError).getVisibility() == View.GONE);

		final List<String> before = keywords();
		view(R.id.llKeysRefresh).performClick();
		// A refresh replaces the keywords with another set of eight.
		Host.waitFor(() -> !keywords().equals(before) && keywords().size() == 8);
	}

	@Test
	public void typingShowsMatchingHistoryThenTheServersSuggestions() throws Exception {
		// History is stored as one #-joined string. Typing 盗 shows the matching entries, marked *,
		// ahead of the server suggestions, and the duplicate appears once; clearing the text shows
		// all history.
		PreferencesUtils.putString(open().getActivity(), "search_history", "盗墓#斗破#盗墓");
		Host.waitFor(() -> rows().getChildCount() > 0);
		input.setText("盗");
		Host.waitFor(() -> dropdown().equals(Arrays.asList("*盗墓", "盗墓笔记")));
		assertTrue(input.isPopupShowing());
		input.setText("");
		assertEquals(Arrays.asList("*盗墓", "*斗破"), dropdown());
		assertTrue(input.isPopupShowing());
	}

	@Test
	public void aLateSuggestionAnswerForOlderTextIsDropped() throws Exception {
		SearchPageFragment fragment = openLoaded();
		input.setText("斗破");
		Host.waitFor(() -> dropdown().equals(Arrays.asList("斗破苍穹")));
		// Runs another SearchTask for text no longer in the input; its answer must not replace the
		// dropdown shown for the current text.
		final SearchPageFragment.SearchTask late = fragment.new SearchTask();
		late.execute("盗墓");
		Host.waitFor(() -> late.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Arrays.asList("斗破苍穹"), dropdown());
	}

	@Test
	public void searchNeedsANetworkAndTextThenKeepsTheTextAndOpensTheResults() throws Exception {
		openLoaded();
		Host.network(false);
		view(R.id.ibSearch).performClick();
		assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		Host.network(true);
		view(R.id.ibSearch).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		// The text is trimmed before the search, and each search appends its key to the history in
		// order, joined by #.
		input.setText(" 诛仙 ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("诛仙", nextStarted(SearchResultListActivity.class).getStringExtra("searchKey"));
		input.setText("琅琊榜");
		view(R.id.ibSearch).performClick();
		assertEquals("琅琊榜", nextStarted(SearchResultListActivity.class).getStringExtra("searchKey"));
		assertEquals("诛仙#琅琊榜", PreferencesUtils.getString(activity, "search_history"));
	}

	@Test
	public void pickingARowASuggestionAHistoryEntryOrAKeywordOpensItsScreen() throws Exception {
		PreferencesUtils.putString(open().getActivity(), "search_history", "庆余年");
		Host.waitFor(() -> rows().getChildCount() > 0);
		rows().getChildAt(2).performClick();
		assertEquals("1003", nextStarted(BookInfoActivity.class).getStringExtra("bookId"));
		// Opening a book from the ranking also sets the application's cc field to the search-page
		// constant.
		assertEquals(Constant.CC_SEARCH_PAGE, PocketreadingApplication.cc);

		input.setText("将夜");
		Host.waitFor(() -> dropdown().equals(Arrays.asList("将夜")));
		dropdownRow(0, true);
		assertEquals("1010", nextStarted(BookInfoActivity.class).getStringExtra("bookId"));

		input.setText("");
		// With empty text the dropdown holds only history, so position 0 is the single stored
		// entry, which starts a search.
		dropdownRow(0, false);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("庆余年", nextStarted(SearchResultListActivity.class).getStringExtra("searchKey"));

		ViewGroup flow = (ViewGroup) view(R.id.keywordsFlow);
		String keyword = ((TextView) flow.getChildAt(1)).getText().toString();
		flow.getChildAt(1).performClick();
		// A keyword fills the input with its text and then searches for it.
		assertEquals(keyword, input.getText().toString());
		assertEquals(keyword, nextStarted(SearchResultListActivity.class).getStringExtra("searchKey"));
	}

	@Test
	public void clearEmptiesTheInputAndBackClosesThePage() throws Exception {
		openLoaded();
		input.setText("诛仙");
		view(R.id.ibClear).performClick();
		assertEquals("", input.getText().toString());
		view(R.id.ibBack).performClick();
		assertTrue(activity.isFinishing());
	}
}
