/*
 * Stores home-screen items in one SQLite table and serves them through the ContentProvider query,
 * insert, update and delete calls. A uri with one path segment addresses the whole table; with
 * two, the second segment is a row id that where and whereArgs turn into an "_id=?" clause with
 * its argument placed first. Every successful write notifies the uri, and query registers that uri
 * on its cursor so observers learn of changes. The helper is built in onCreate, and when the
 * database file is first created it fills the table from the default workspace XML.
 */
package com.android.dxtop.launcher;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import org.xmlpull.v1.XmlPullParser;

/**
 * The home screen's items, in the favorites table of dxtop.db. Uris are
 * content://AUTHORITY/favorites and content://AUTHORITY/favorites/ID.
 */
public class LauncherProvider extends ContentProvider {
	private static final String TAG = "dxTop";

	private static final String DATABASE_NAME = "dxtop.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_FAVORITES = "favorites";

	/**
	 * Set in onCreate before any other call; the database is opened lazily through it on the first
	 * query or write.
	 */
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * The package name followed by ".settings" (BackupActivity takes the part before ".settings").
	 */
	public static String getAuthority(Context context) {
		return context.getPackageName() + ".settings";
	}

	/**
	 * The app's version name, or "" when it has none.
	 */
	public static String getVersion(Context context) {
		String version = null;
		// Any failure, including an unknown package, is logged and falls through to the empty
		// string.
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w(TAG, "No version name", e);
		}
		return version != null ? version : "";
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only the segment count matters: favorites gives the dir type, favorites/12 the item
		// type.
		return (uri.getPathSegments().size() == 1 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ TABLE_FAVORITES;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] args = whereArgs(uri, selectionArgs);
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE_FAVORITES, projection,
				where(uri, selection), args, null, null, sortOrder);
		// Ties the cursor to this uri so later notifyChange calls reach its observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_FAVORITES, null, values);
		// SQLiteDatabase.insert returns -1 on failure; any non-positive id yields null and no
		// notification.
		if (rowId <= 0) {
			return null;
		}
		// The new id is appended to the caller's uri, so favorites with row 7 becomes favorites/7,
		// which is what gets notified and returned.
		uri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(uri, mOpenHelper.getWritableDatabase().update(TABLE_FAVORITES, values,
				where(uri, selection), whereArgs(uri, selectionArgs)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(uri, mOpenHelper.getWritableDatabase().delete(TABLE_FAVORITES,
				where(uri, selection), whereArgs(uri, selectionArgs)));
	}

	/** Tells the uri's observers when rows changed. */
	private int changed(Uri uri, int count) {
		// Nothing changed means nothing to tell observers.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * An item uri (favorites/ID) adds "_id=?" to the caller's selection.
	 */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() == 1) {
			return selection;
		}
		// For favorites/5 with selection "screen=2" this gives "_id=? AND (screen=2)"; the
		// parentheses keep an OR in the caller's selection from bypassing the id test.
		return Favorites._ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() == 1) {
			return selectionArgs;
		}
		// The id from the path fills slot 0 to match the leading ? added by where, so favorites/5
		// with args {"2"} becomes {"5", "2"}; both methods must stay in step.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getPathSegments().get(1);
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept for the package manager and resources that loadFavorites needs.
		 */
		private final Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// APPWIDGET_ID defaults to -1, so rows inserted without it never hold null there.
			db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
					+ Favorites._ID + " INTEGER PRIMARY KEY,"
					+ Favorites.TITLE + " TEXT,"
					+ Favorites.INTENT + " TEXT,"
					+ Favorites.CONTAINER + " INTEGER,"
					+ Favorites.SCREEN + " INTEGER,"
					+ Favorites.CELLX + " INTEGER,"
					+ Favorites.CELLY + " INTEGER,"
					+ Favorites.SPANX + " INTEGER,"
					+ Favorites.SPANY + " INTEGER,"
					+ Favorites.ITEM_TYPE + " INTEGER,"
					+ Favorites.APPWIDGET_ID + " INTEGER NOT NULL DEFAULT -1,"
					+ Favorites.ICON_TYPE + " INTEGER,"
					+ Favorites.ICON_PACKAGE + " TEXT,"
					+ Favorites.ICON_RESOURCE + " TEXT,"
					+ Favorites.ICON + " BLOB,"
					+ Favorites.URI + " TEXT,"
					+ Favorites.DISPLAY_MODE + " INTEGER"
					+ ");");
			// First run: the desktop starts with the default workspace
			loadFavorites(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Adds each favorite of R.xml.default_workspace whose activity is installed. Its screen is
		 * a screen index or "dock".
		 */
		private void loadFavorites(SQLiteDatabase db) {
			PackageManager packageManager = mContext.getPackageManager();
			ContentValues values = new ContentValues();
			try {
				XmlResourceParser parser = mContext.getResources().getXml(R.xml.default_workspace);
				AttributeSet attrs = Xml.asAttributeSet(parser);
				int type;
				// Walks every parser event; only start tags named favorite are read, and all other
				// tags are skipped.
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
					if (type != XmlPullParser.START_TAG || !"favorite".equals(parser.getName())) {
						continue;
					}
					TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
					String packageName = a.getString(R.styleable.Favorite_packageName);
					String className = a.getString(R.styleable.Favorite_className);
					String screen = a.getString(R.styleable.Favorite_screen);
					String x = a.getString(R.styleable.Favorite_x);
					String y = a.getString(R.styleable.Favorite_y);
					// The strings are copied out before recycle releases the array.
					a.recycle();
					try {
						ComponentName cn = new ComponentName(packageName, className);
						// Throws NameNotFoundException when the activity is not installed, which
						// skips only this entry.
						ActivityInfo info = packageManager.getActivityInfo(cn, 0);
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setComponent(cn);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						// One ContentValues is reused across entries, so it is cleared to drop the
						// previous entry's keys.
						values.clear();
						values.put(Favorites.TITLE, info.loadLabel(packageManager).toString());
						values.put(Favorites.INTENT, intent.toURI());
						values.put(Favorites.CONTAINER, Favorites.CONTAINER_DESKTOP);
						// A screen other than "dock" must parse as an integer; a missing or
						// non-numeric screen, x or y throws NumberFormatException, which reaches
						// the outer catch and ends the whole load while keeping rows already
						// inserted.
						values.put(Favorites.SCREEN, "dock".equals(screen) ? Dockspace.DOCK_SCREEN : Integer.parseInt(screen));
						values.put(Favorites.CELLX, Integer.parseInt(x));
						values.put(Favorites.CELLY, Integer.parseInt(y));
						// Every default item takes a single cell.
						values.put(Favorites.SPANX, 1);
						values.put(Favorites.SPANY, 1);
						values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_APPLICATION);
						db.insert(TABLE_FAVORITES, null, values);
					} catch (PackageManager.NameNotFoundException e) {
						Log.w(TAG, "Default workspace: not installed: " + packageName + "/" + className);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "Could not load the default workspace", e);
			}
		}
	}
}
