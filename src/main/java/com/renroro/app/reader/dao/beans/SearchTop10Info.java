/*
 * Holds the search page's answer and is Serializable, like the LabelColumnData.Book entries it
 * carries.
 */
package com.renroro.app.reader.dao.beans;

import com.renroro.app.reader.model.bean.LabelColumnData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The search page's answer: the ranked books, the hot-search title and the hot keys.
 */
public class SearchTop10Info implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ret;
	public String msg;
	private String hotSearchTitle;
	/** "count;kw1,kw2,..." */
	private String hotKeys;
	private ArrayList<LabelColumnData.Book> topBooks;

	public List<LabelColumnData.Book> topBook2Book() {
		// Never returns null: a missing list gives a new empty one, while a present list is
		// returned itself, so changing it changes this object.
		return topBooks == null ? new ArrayList<LabelColumnData.Book>() : topBooks;
	}

	public String getHotKeys() {
		return hotKeys;
	}

	public String getHotSearchTitle() {
		return hotSearchTitle;
	}
}
