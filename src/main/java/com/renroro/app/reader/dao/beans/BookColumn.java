/*
 * Plain bean whose non-static fields DaoColumn turns into table columns by reflection: the Strings
 * become TEXT and the int and long fields INTEGER, with id as the primary key. There are only
 * setters; DaoColumn reads and writes the fields directly, so each field's name is also its column
 * name.
 */
package com.renroro.app.reader.dao.beans;

/**
 * A book on the shelf, one row of DaoColumn.
 */
public class BookColumn {
	/**
	 * The primary key; inserting a bean whose id is already stored replaces that row.
	 */
	private String id;
	private String file_format;
	private String author;
	private String typeid;
	private String imgurl;
	private String name;
	private int chapterPosition;
	private String progress;
	private int progressPosition;
	private String chapter;
	/**
	 * Stored as INTEGER and read back with setLong in queryById, since it is neither String nor
	 * int.
	 */
	private long lastReadTime;
	private String column_bk_04;
	private String column_bk_05;
	private String des;
	private String remark;
	/**
	 * Its name is an SQL keyword; DaoColumn quotes every column name, which keeps this column
	 * usable.
	 */
	private String update;

	public void setId(String id) {
		this.id = id;
	}

	public void setFile_format(String file_format) {
		this.file_format = file_format;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChapterPosition(int chapterPosition) {
		this.chapterPosition = chapterPosition;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public void setProgressPosition(int progressPosition) {
		this.progressPosition = progressPosition;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public void setColumn_bk_04(String column_bk_04) {
		this.column_bk_04 = column_bk_04;
	}

	public void setColumn_bk_05(String column_bk_05) {
		this.column_bk_05 = column_bk_05;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setUpdate(String update) {
		this.update = update;
	}
}
