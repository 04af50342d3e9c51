/*
 * Stores in SQLite which category each app is filed under and which apps are hidden. Each of the
 * two tables holds one row per app, keyed by the component string. Reads come back as fresh
 * collections built by read. Writes go through write, which turns a null value into deleting the
 * row, so "no category" and "not hidden" are simply absent rows. renameCategory changes every row
 * that carries the old name at once.
 */
package com.android.dxtop.launcher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The apps' categories and the hidden apps, in the database "dxtop". Apps are keyed by their
 * flattened ComponentName.
 */
public class DatabaseApp extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "dxtop";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_HIDDEN = "hidden";
	private static final String COMPONENT = "component";
	private static final String CATEGORY = "category";

	/**
	 * Orders category names ignoring case, with the unnamed (null) group first.
	 */
	public static final Comparator<String> categoryComparator = new Comparator<String>() {
		public int compare(String a, String b) {
			if (a == null || b == null) {
				// null sorts before any name and two nulls compare equal, so the unnamed group
				// always comes first.
				return a == null ? (b == null ? 0 : -1) : 1;
			}
			int result = a.compareToIgnoreCase(b);
			// Names that differ only in case are split by the case-sensitive order, so "Games" (G
			// is 71) sorts before "games" (g is 103) and two distinct names never compare as
			// equal.
			return result != 0 ? result : a.compareTo(b);
		}
	};

	public DatabaseApp(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (" + COMPONENT + " TEXT PRIMARY KEY, "
				+ CATEGORY + " TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + TABLE_HIDDEN + " (" + COMPONENT + " TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Component to category, for the apps that have one.
	 */
	public HashMap<String, String> getCategories() {
		return read(TABLE_CATEGORIES, CATEGORY);
	}

	public HashSet<String> getHiddenApps() {
		// The hidden table's second column is the component itself, so only the map's keys are
		// kept.
		return new HashSet<String>(read(TABLE_HIDDEN, COMPONENT).keySet());
	}

	/**
	 * Component to the column's value, for each row of the table.
	 */
	private HashMap<String, String> read(String table, String column) {
		HashMap<String, String> rows = new HashMap<String, String>();
		Cursor c = getReadableDatabase().query(table, new String[] { COMPONENT, column }, null, null, null, null,
				null);
		try {
			while (c.moveToNext()) {
				rows.put(c.getString(0), c.getString(1));
			}
		} finally {
			// The cursor is closed in finally so that a failing read does not leave it open.
			c.close();
		}
		return rows;
	}

	/**
	 * A null category puts the app back in the unnamed group.
	 */
	public void setCategory(String component, String category) {
		write(TABLE_CATEGORIES, component, CATEGORY, category);
	}

	/**
	 * Renaming to null empties the category into the unnamed group.
	 */
	public void renameCategory(String oldCategory, String newCategory) {
		SQLiteDatabase db = getWritableDatabase();
		if (newCategory == null) {
			// Deleting every row with the old name moves those apps back to the unnamed group.
			db.delete(TABLE_CATEGORIES, CATEGORY + "=?", new String[] { oldCategory });
		} else {
			ContentValues values = new ContentValues();
			values.put(CATEGORY, newCategory);
			// All rows with the old name take the new one; if the new name is already in use, the
			// two groups merge.
			db.update(TABLE_CATEGORIES, values, CATEGORY + "=?", new String[] { oldCategory });
		}
	}

	public void setHidden(String component, boolean hidden) {
		// Hiding stores the component as its own value. Unhiding passes null, which deletes the
		// row.
		write(TABLE_HIDDEN, component, COMPONENT, hidden ? component : null);
	}

	/**
	 * Stores the value in the component's row of the table, or deletes the row for null.
	 */
	private void write(String table, String component, String column, String value) {
		SQLiteDatabase db = getWritableDatabase();
		if (value == null) {
			db.delete(table, COMPONENT + "=?", new String[] { component });
		} else {
			ContentValues values = new ContentValues();
			values.put(COMPONENT, component);
			values.put(column, value);
			// replace inserts a row or overwrites the row with the same component key, so setting
			// a category twice leaves one row.
			db.replace(table, null, values);
		}
	}
}
