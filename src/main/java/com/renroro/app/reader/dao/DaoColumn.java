/*
 * Maps a bean class to one SQLite table by reflection and offers insert-or-replace, delete and
 * lookup by id. The constructor collects the non-static fields once and builds the CREATE TABLE
 * statement from them. Every public call then opens the shared database through open, which also
 * runs that statement, and closes it before returning. Column names, types and the id key all come
 * from the same field list, so insert and queryById agree with the table only while the bean keeps
 * the fields the table was made with.
 */
package com.renroro.app.reader.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores beans of one class in a SQLite table named after the class, a column for each field,
 * keyed by the field "id". The database opens only for each call, so a DaoColumn can be made
 * before its context is ready.
 */
public class DaoColumn {
	private static final String DB_NAME = "book.db";

	private final Context context;
	private final Class<?> beanClass;
	private final List<Field> fields = new ArrayList<Field>();
	private final String createTable;

	public DaoColumn(Context context, Class<?> beanClass) {
		this.context = context;
		this.beanClass = beanClass;
		// getDeclaredFields gives only the class's own fields, not inherited ones, and its order
		// decides the column order.
		for (Field field : beanClass.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		// For a bean with fields id (String) and lastReadTime (long) this builds CREATE TABLE IF
		// NOT EXISTS BookColumn ("id" TEXT PRIMARY KEY, "lastReadTime" INTEGER); every non-String
		// type becomes INTEGER.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table() + " (");
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			sql.append(i == 0 ? "" : ", ").append('"').append(field.getName()).append('"')
					.append(field.getType() == String.class ? " TEXT" : " INTEGER");
			if (field.getName().equals("id")) {
				sql.append(" PRIMARY KEY");
			}
		}
		createTable = sql.append(")").toString();
	}

	/** Opens the database, with this bean's table; the caller closes it. */
	private SQLiteDatabase open() {
		SQLiteDatabase db = context.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// Runs on every open, so the table exists even on the first call against a new database;
		// IF NOT EXISTS makes the repeat harmless.
		db.execSQL(createTable);
		return db;
	}

	private String table() {
		return beanClass.getSimpleName();
	}

	/** Inserts the bean, or replaces the row with the same id. */
	public long insert(Object bean) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : fields) {
				// Quoted as in the CREATE statement, so a field named like an SQL word, such as
				// update, still works as a column.
				String column = '"' + field.getName() + '"';
				Object value = field.get(bean);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof String) {
					values.put(column, (String) value);
				} else {
					// Every non-String value is taken as a Number, so int and long fields are both
					// stored as long.
					values.put(column, ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		SQLiteDatabase db = open();
		try {
			// CONFLICT_REPLACE removes the row with the same id and writes the new one, so
			// inserting a bean again updates it; the result is the row id, or -1 on error.
			return db.insertWithOnConflict(table(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			db.close();
		}
	}

	public int deleteById(String id) {
		SQLiteDatabase db = open();
		try {
			return db.delete(table(), "id = ?", new String[] { id });
		} finally {
			db.close();
		}
	}

	/** @return the bean with this id, or null */
	public Object queryById(String id) {
		SQLiteDatabase db = open();
		Cursor cursor = db.query(table(), null, "id = ?", new String[] { id }, null, null, null);
		try {
			// No row has this id.
			if (!cursor.moveToFirst()) {
				return null;
			}
			// Needs a no-argument constructor; fields whose column is NULL keep their default
			// value.
			Object bean = beanClass.newInstance();
			for (Field field : fields) {
				// Looked up without quotes, since the cursor gives the column names as stored.
				int index = cursor.getColumnIndex(field.getName());
				if (cursor.isNull(index)) {
					continue;
				}
				if (field.getType() == String.class) {
					field.set(bean, cursor.getString(index));
				} else if (field.getType() == int.class) {
					// Only String, int and everything else (read as long) are told apart, matching
					// the TEXT/INTEGER split in the constructor.
					field.setInt(bean, cursor.getInt(index));
				} else {
					field.setLong(bean, cursor.getLong(index));
				}
			}
			return bean;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
			db.close();
		}
	}
}
