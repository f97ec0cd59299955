/*
 * Holds the process-wide application instance, sets up the Volley queue and maps the network state
 * to a small number. It also keeps per-book reading records as Java-serialized files in the app's
 * private files folder. insertBook builds a map of the book's fields and hands it to saveObject
 * under the key from readRecordKey. readObject, isExistDataCache and CommonUtil.delReadRecord find
 * that same file through getCacheFile. onCreate must run before getContext or any RequestManager
 * call, since both rely on what it sets.
 */
package com.renroro.app.reader;

import android.app.Application;
import android.content.Context;

import com.renroro.app.reader.net.RequestManager;
import com.renroro.app.reader.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class PocketreadingApplication extends Application {

	/**
	 * Set in onCreate; getContext returns null before that.
	 */
	private static PocketreadingApplication instance;
	/** where the user came from when a book page opens, for the reading statistics */
	public static String cc;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// RequestManager.addRequest and cancelAll use the queue made here, so they must not run
		// before this.
		RequestManager.init(this);
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * @return 0 without a network, 1 on wifi, 2 on any other network
	 */
	public int getNetworkType() {
		String type = CommonUtil.getNetworkType(this);
		if (CommonUtil.NETWORK_NONE.equals(type)) {
			return 0;
		}
		// Any connected type other than wifi, such as "mobile" from CommonUtil.getNetworkType,
		// gives 2.
		return "wifi".equals(type) ? 1 : 2;
	}

	/**
	 * Records a book for the reader that opens it; CommonUtil.delReadRecord removes the record.
	 */
	public void insertBook(String bookId, String bookName, String author, int chapterIndex, int maxChapterIndex,
			boolean isChapTotalBuy, String bookCoverUrl, boolean isLocalBook, String bookDes) {
		HashMap<String, Object> record = new HashMap<String, Object>();
		record.put("bookId", bookId);
		record.put("bookName", bookName);
		record.put("author", author);
		record.put("chapterIndex", chapterIndex);
		record.put("maxChapterIndex", maxChapterIndex);
		record.put("isChapTotalBuy", isChapTotalBuy);
		record.put("bookCoverUrl", bookCoverUrl);
		record.put("isLocalBook", isLocalBook);
		record.put("bookDes", bookDes);
		// The same bookId always maps to the same file, so a later insert replaces the earlier
		// record.
		saveObject(record, readRecordKey(bookId));
	}

	public static String readRecordKey(String bookId) {
		// A bookId of "123" gives the file name read_record_123.
		return "read_record_" + bookId;
	}

	public boolean saveObject(Serializable ser, String key) {
		// Any failure returns false instead of throwing, and the stream closes either way.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getCacheFile(key)))) {
			oos.writeObject(ser);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Serializable readObject(String key) {
		// Returns null when the file is missing or unreadable, or when it holds a class that
		// cannot be loaded.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getCacheFile(key)))) {
			return (Serializable) ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isExistDataCache(String key) {
		return getCacheFile(key).exists();
	}

	public File getCacheFile(String key) {
		// Keys are used as file names as they stand, relative to getFilesDir.
		return new File(getFilesDir(), key);
	}
}
