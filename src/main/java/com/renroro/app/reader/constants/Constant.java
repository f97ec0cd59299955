/*
 * Holds string constants shared across screens, here a search source tag.
 */
package com.renroro.app.reader.constants;

public class Constant {
	/** PocketreadingApplication.cc when a book is opened from the search page */
	public static final String CC_SEARCH_PAGE = "search_page";
}
