/*
 * Drives BookStoreWebPageActivity in Robolectric against the local BookServer. Each test feeds
 * app-scheme URLs to the WebView client as a tapped link would. It then checks the shelf database,
 * toasts, dialogs, started activities and services, and what the server recorded. Each test signs
 * in its own user id, so cloud shelves, balances and other server records don't collide on the one
 * shared server. setUp clears the online file root so that cover and chapter files from earlier
 * tests don't carry over.
 */
package com.renroro.app.reader.bookstore;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.renroro.app.book.R;
import com.renroro.app.reader.Host;
import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.dao.DaoColumn;
import com.renroro.app.reader.dao.beans.BookColumn;
import com.renroro.app.reader.down.service.DownService;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.ui.CatalogueListActivity;
import com.renroro.app.reader.ui.TurnPageActivity;
import com.renroro.app.reader.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookStoreWebPageActivityTest {
	/**
	 * Prefix shared by every in-app action link; the action name follows it.
	 */
	private static final String APP = "zhulang://app/";
	private BookServer server;
	private Application app;
	private String page;
	private BookStoreWebPageActivity activity;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		page = "http://" + HttpRequestUrl.IP_HOST + "/android/store/index.jsp";
		// Chapter lists and covers are stored under this root, and whether a chapter list exists
		// changes which path a link takes, so leftovers would change the results.
		StorageUtils.delete(new File(StorageUtils.ONLINE_FILE_ROOT));
	}

	/**
	 * The user is stored before the activity is built because the activity reads it at creation;
	 * with an empty id it shows the error view and loads nothing.
	 */
	private void open(String userId, String url) {
		Host.signIn(userId);
		activity = Robolectric.buildActivity(BookStoreWebPageActivity.class,
				BookStoreWebPageActivity.newIntent(app, url)).setup().get();
	}

	private WebView webView() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private ShadowWebView web() {
		return shadowOf(webView());
	}

	/** The page follows a link, as a tap in the WebView does. */
	private void link(String url) {
		// Calls the client directly, so the activity's routing runs synchronously on the test
		// thread; the returned boolean is ignored.
		web().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "utf-8");
	}

	/**
	 * Builds an action link with the book fields the app parses: version 1.0.0, a percent-encoded
	 * name, author and cover URL, and 90 chapters. more is appended raw, so it must begin with &.
	 */
	private String book(String action, String bookId, String more) throws Exception {
		return APP + action + "?version=1.0.0&bookid=" + bookId + "&bookname=" + enc("诛仙") + "&bookauthor="
				+ enc("萧鼎") + "&totalchapters=90&bookcoverurl="
				+ enc("http://" + HttpRequestUrl.IP_HOST + "/android/book/cover.jsp?bookId=" + bookId) + more;
	}

	/**
	 * Null means the book is not in the local shelf table.
	 */
	private Object shelved(String bookId) {
		return new DaoColumn(app, BookColumn.class).queryById(bookId);
	}

	/**
	 * Takes the next started intent off the queue and fails if it targets another screen, so a
	 * later call sees the intent that follows it.
	 */
	private Intent nextStarted(Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void openingAPageAddsTheCommonParametersTheUrlLacks() {
		open("u-open", page + "?userId=9");
		assertEquals(View.GONE, activity.llError.getVisibility());
		String loaded = web().getLastLoadedUrl();
		// userId=9 is already in the URL, so it is kept and only the missing common parameters are
		// appended; the result splits into 4 parts on &, userId plus three added ones.
		assertTrue(loaded, loaded.startsWith(page + "?userId=9&"));
		Map<String, String> params = BookStoreHelper.getInstance().getUrlParamsMap(loaded);
		assertEquals("9", params.get("userId"));
		assertEquals("android", params.get("platform"));
		assertEquals("android_2.2.9", params.get("cver"));
		assertEquals(4, loaded.split("&").length);

		web().getWebChromeClient().onReceivedTitle(webView(), "书城首页");
		assertEquals("书城首页", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
		// The title bar's back control goes back in the WebView while history exists, and finishes
		// the activity only once there is none.
		web().setCanGoBack(true);
		activity.findViewById(R.id.ll_title_left).performClick();
		assertEquals(1, web().getGoBackInvocations());
		web().setCanGoBack(false);
		activity.findViewById(R.id.ll_title_left).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutUserOrNetworkTheErrorViewShowsUntilRetryOrRefresh() throws Exception {
		open("", page);
		assertEquals(View.VISIBLE, activity.llError.getVisibility());
		assertNull(web().getLastLoadedUrl());
		Host.signIn("u-retry");
		Host.network(false);
		// Retry with the network off keeps the error view; the later pull-to-refresh, with wifi
		// back, loads the page for the newly stored user.
		activity.btnRetry.performClick();
		assertEquals(View.VISIBLE, activity.llError.getVisibility());
		Host.network(true);
		pullToRefresh();
		assertEquals(View.GONE, activity.llError.getVisibility());
		assertTrue(web().getLastLoadedUrl().contains("userId=u-retry"));
	}

	/** What the layout does when the page is pulled down. */
	private void pullToRefresh() throws Exception {
		// SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it and
		// calls onRefresh directly; a different field name in the support library would break this
		// helper.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh))).onRefresh();
	}

	@Test
	public void linksOutsideTheAppActionsOpenANewStorePage() throws Exception {
		open("u-links", page);
		link("http://localhost/other");
		// Plain http links, openurl (whose url parameter is decoded) and unknown actions all open
		// another store page with the URL as the url extra; toast shows its decoded msg instead.
		assertEquals("http://localhost/other", nextStarted(BookStoreWebPageActivity.class).getStringExtra("url"));
		link(APP + "openurl?url=" + enc("http://localhost/a?b=1"));
		assertEquals("http://localhost/a?b=1", nextStarted(BookStoreWebPageActivity.class).getStringExtra("url"));
		link(APP + "nosuchaction?x=1");
		assertEquals(APP + "nosuchaction?x=1", nextStarted(BookStoreWebPageActivity.class).getStringExtra("url"));
		link(APP + "toast?msg=" + enc("你好"));
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addToShelfStoresTheBookTellsThePageAndTheCloudAndSavesTheCover() throws Exception {
		open("u-shelf", page);
		link(book("addtoshelf", "1001", ""));
		assertNotNull(shelved("1001"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// After shelving, the activity reports the new status to the page by loading a javascript:
		// URL that calls window.web.onGetBookStatus.
		assertEquals("javascript:window.web.onGetBookStatus([{\"bookId\":\"1001\",\"inBookShelf\":true}])",
				web().getLastLoadedUrl());
		final File cover = new File(StorageUtils.BOOKSHELF_FILE_ROOT + "1001.jpg");
		// The cloud shelf update and the cover download finish off the test thread, so the test
		// polls until the server holds the book for this user and the cover file is non-empty.
		Host.waitFor(() -> server.cloudShelves.getOrDefault("u-shelf", Collections.emptySet()).contains("1001")
				&& cover.length() > 0);
	}

	@Test
	public void shelvingOrReadingABookWithoutChapterListDownloadsItFirst() throws Exception {
		open("u-down", page);
		// With a bookbid and no chapter list on disk, the book goes to DownService first. Nothing
		// is shelved until that download ends, and a loading dialog shows meanwhile.
		link(book("addtoshelf", "1004", "&bookbid=b1004"));
		assertNull(shelved("1004"));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownService.START_ACTION, service.getAction());
		// Robolectric records the service start without running it, so the test creates the
		// service from the recorded intent and starts it by hand.
		Robolectric.buildService(DownService.class, service).create().startCommand(0, 1);
		Host.waitFor(() -> shelved("1004") != null);
		assertFalse(loading.isShowing());
		assertTrue(BookStoreHelper.getInstance().checkChapterListExit("1004"));

		link(book("freetrail", "1011", "&bookbid=b1011"));
		Robolectric.buildService(DownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		// freetrail on a book without chapters opens the reader only after the download finishes,
		// and passes the bookbid as bookYiDongId.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("b1011", nextStarted(TurnPageActivity.class).getStringExtra("bookYiDongId"));
		assertTrue(BookStoreHelper.getInstance().checkChapterListExit("1011"));
	}

	@Test
	public void readerLinksOpenTheirScreens() throws Exception {
		open("u-read", page);
		// For this link buytype=0 reaches the reader as bookFreeStatus "2" with isYdBook false,
		// and opening the book also stores a read record in the application cache.
		link(book("freetrail", "1002", "&buytype=0"));
		Intent read = nextStarted(TurnPageActivity.class);
		assertEquals("1002", read.getStringExtra("bookId"));
		assertFalse(read.getBooleanExtra("isYdBook", true));
		assertEquals("2", read.getStringExtra("bookFreeStatus"));
		assertTrue(((PocketreadingApplication) app).isExistDataCache(PocketreadingApplication.readRecordKey("1002")));

		link(book("openview", "1002", "&view=chapterslist&title=" + enc("诛仙")));
		Intent catalogue = nextStarted(CatalogueListActivity.class);
		// totalchapters=90 from the link becomes maxChapterIndex.
		assertEquals(90, catalogue.getIntExtra("maxChapterIndex", 0));
		assertEquals("诛仙", catalogue.getStringExtra("bookName"));

		link(APP + "openbrowser?version=1.0.0&url=" + enc("http://localhost/help"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		// openbrowser hands the decoded url to an ACTION_VIEW intent rather than to another store
		// page.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/help", browser.getDataString());
	}

	@Test
	public void aVersionOtherThan100DoesNothing() throws Exception {
		open("u-version", page);
		// Only version 1.0.0 takes effect: with 2.0.0 no shelf row, screen, dialog or toast
		// appears, and reward is ignored even without a book payload.
		link(book("addtoshelf", "1009", "").replace("1.0.0", "2.0.0"));
		link(book("freetrail", "1009", "").replace("1.0.0", "2.0.0"));
		link(APP + "reward?version=2.0.0&bookid=1009&amount=1");
		assertNull(shelved("1009"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Loads about:blank before confirming so that the caller can tell whether the reward result
	 * reloaded the store page.
	 */
	private void reward(String amount) {
		link(APP + "reward?version=1.0.0&bookid=1001&amount=" + amount);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要打赏" + amount + "书豆?", shadowOf(confirm).getMessage().toString());
		webView().loadUrl("about:blank");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void rewardTakesTheAmountOrSaysTheMoneyIsNotEnough() throws Exception {
		open("u-reward", page);
		// Worked case: 60 leaves 40 beans, so the user started with 100; a successful reward
		// reloads the store page over about:blank.
		reward("60");
		Host.waitFor(() -> "打赏成功，剩余40书豆".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(web().getLastLoadedUrl().startsWith(page));

		// A second 60 exceeds the 40 left, so a toast and an insufficient-funds dialog appear and
		// the page stays on about:blank.
		reward("60");
		Host.waitFor(() -> "书豆余额不足，当前余额40书豆".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("书豆不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("about:blank", web().getLastLoadedUrl());

		// A non-numeric amount fails and the server balance stays at 40.
		reward("many");
		Host.waitFor(() -> "打赏失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(40, (int) server.balances.get("u-reward"));
	}

	@Test
	public void postCommentSendsTextLongerThanFiveCharacters() throws Exception {
		open("u-comment", page);
		// A reply link opens the comment box with one ImageSpan already in the input.
		link(APP + "postcomment?version=1.0.0&bookid=1003&commentid=7&replyto=" + enc("小明"));
		View box = activity.findViewById(R.id.comment_ll);
		assertEquals(View.VISIBLE, box.getVisibility());
		EditText input = (EditText) activity.findViewById(R.id.etInput);
		Editable text = input.getText();
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

		input.append("好看");
		// Two characters are below the five-character minimum, so a toast shows and nothing
		// reaches the server.
		activity.findViewById(R.id.btnComment).performClick();
		assertEquals("提示语：您输入的内容不足5个字！", ShadowToast.getTextOfLatestToast());
		assertNull(server.comments.get("1003"));

		input.append("，非常精彩的故事");
		activity.findViewById(R.id.btnComment).performClick();
		// A long enough comment is posted with a reply prefix; after that the box hides, the input
		// is cleared and the store page reloads.
		Host.waitFor(() -> box.getVisibility() == View.GONE);
		assertEquals(List.of("回复小明:好看，非常精彩的故事"), server.comments.get("1003"));
		assertEquals("", input.getText().toString());
		assertTrue(web().getLastLoadedUrl().startsWith(page));
	}

	@Test
	public void deletingABookTakesItOffTheShelfAndItsDownloadedFolder() throws Exception {
		open("u-del", page);
		link(book("addtoshelf", "1005", ""));
		((PocketreadingApplication) app).insertBook("1005", "鬼吹灯", "天下霸唱", 1, 70, false, "", false, "");
		link(APP + "delfromshelf?bookid=1005");
		assertNull(shelved("1005"));
		assertTrue(web().getLastLoadedUrl().contains("\"inBookShelf\":false"));
		assertFalse(((PocketreadingApplication) app).isExistDataCache(PocketreadingApplication.readRecordKey("1005")));

		File chapters = new File(BookStoreHelper.getInstance().getChapterAllPath("1006"));
		// A file outside the online root that the ../keep id below must not reach.
		File outside = new File(new File(StorageUtils.ONLINE_FILE_ROOT).getParentFile(), "keep/bookinfoall.txt");
		for (File file : new File[] { chapters, outside }) {
			file.getParentFile().mkdirs();
			// createNewFile returns false when the file is left from an earlier run, so exists
			// covers that case.
			assertTrue(file.createNewFile() || file.exists());
		}
		link(book("addtoshelf", "1006", ""));
		link(APP + "deldownloadedbook?bookid=1006");
		// deldownloadedbook removes the whole folder that holds the chapter list, not only the
		// file, and also takes the book off the shelf.
		assertFalse(chapters.getParentFile().exists());
		assertNull(shelved("1006"));
		link(APP + "deldownloadedbook?bookid=" + enc("../keep"));
		assertTrue(outside.exists());
	}

	@Test
	public void theNativeBridgeAnswersBookStatusAndClientInfo() throws Exception {
		open("u-js", page);
		link(book("addtoshelf", "1007", ""));
		// The object the activity registered as a JavaScript interface under the name Native.
		BaseStoreWebActivity.JsListener bridge = (BaseStoreWebActivity.JsListener) web().getJavascriptInterface("Native");
		JSONArray status = new JSONArray(bridge.queryBookStatus("[\"1007\",\"1008\"]"));
		assertEquals("1007", status.getJSONObject(0).getString("bookId"));
		assertTrue(status.getJSONObject(0).getBoolean("inBookShelf"));
		assertFalse(status.getJSONObject(1).getBoolean("inBookShelf"));

		SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
		// The spinner is turned on so the test can see queryClientInfo stop it; that stop is
		// posted, so the looper is idled before it is checked.
		refresh.setRefreshing(true);
		JSONObject info = new JSONObject(bridge.queryClientInfo());
		assertEquals("u-js", info.getString("userid"));
		assertEquals("zhulang", info.getString("appname"));
		assertEquals("Android", info.getString("platform"));
		ShadowLooper.idleMainLooper();
		assertFalse(refresh.isRefreshing());
	}
}
