/*
 * Holds shared constants, here the ending of saved cover file names.
 */
package com.renroro.app.reader.utils;

public class BusinessUtil {
	/** the file ending of a saved book cover */
	public static final String book_image_suffix = ".jpg";
}
