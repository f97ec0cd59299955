/*
 * Builds the server's request templates once, when the class loads; callers fill the %s places
 * with String.format in the order the comments give.
 */
package com.renroro.app.reader.http;

/**
 * The book server's addresses. IP_HOST is a setting: the system property "renroro.host", by
 * default this machine's stand-in server (stubs/).
 */
public class HttpRequestUrl {
	/**
	 * Read once when the class loads, so the property must be set before this class is first used.
	 */
	public static final String IP_HOST = System.getProperty("renroro.host", "localhost:8089");
	private static final String ROOT = "http://" + IP_HOST + "/android";

	/** bookId */
	public static final String BOOK_CHAPTER_URL_PARAMS = ROOT + "/book/downloadbookinfo.jsp?bookId=%s";
	/** bookId, userId, amount, userId, cver, appkey */
	public static final String REWARD_COMMIT = ROOT
			+ "/book/reward.jsp?bookId=%s&userId=%s&amount=%s&uid=%s&cver=%s&appkey=%s";
	/** userId, bookId, encoded text, commentId */
	public static final String PUBLISH_COMMENT_URL = ROOT
			+ "/comment/publish.jsp?userId=%s&bookId=%s&content=%s&commentId=%s";
	/** encoded key, cver */
	public static final String SUGGEST = ROOT + "/search/suggest.jsp?q=%s&cver=%s";
	/** "all" or "hotkeys", userId, cver, appkey */
	public static final String SEARCH_PAGE_URL = ROOT
			+ "/search/searchpage.jsp?type=%s&userId=%s&cver=%s&appkey=%s";
	/** userId, bookId, type ("1" shelved) */
	public static final String SYN_CLOUD_BOOK = ROOT + "/book/cloudshelf.jsp?userId=%s&bookId=%s&type=%s";
}
