/*
 * Holds the book entry type that search answers list.
 */
package com.renroro.app.reader.model.bean;

import java.io.Serializable;

public class LabelColumnData {

	/**
	 * Serializable so that a SearchTop10Info holding these can be serialized; the fields have no
	 * setters and are filled by reflection.
	 */
	public static class Book implements Serializable {
		private static final long serialVersionUID = 1L;

		private String bookId;
		private String bookName;
		private String bookAuthor;
		private String bookDescription;

		public String getBookId() {
			return bookId;
		}

		public String getBookName() {
			return bookName;
		}

		public String getBookAuthor() {
			return bookAuthor;
		}

		public String getBookDescription() {
			return bookDescription;
		}
	}
}
