/*
 * Stand-in for the MyBackup app's MyBackupAuth provider (content://com.rerware.android.MyBackupPro/MyBackupAuth/<id>).
 * MyBackup is another program, not to be had here. It starts a transfer with an id of its own and asks the
 * launcher's MyBackupPro provider for files under that id; MyBackupPro then asks this provider whether the id is
 * authorised. This stand-in answers 1 for the ids that startTransfer handed out and not yet ended, else 0.
 */
package com.rerware.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MyBackupAuth extends ContentProvider {

	private static final Set<Integer> started = Collections.synchronizedSet(new HashSet<Integer>());
	private static int nextId = 1;

	/** Starts a transfer; its id goes as the second path segment of the getfileN / putfileN URIs. */
	public static synchronized int startTransfer() {
		int id = nextId++;
		started.add(id);
		return id;
	}

	public static void endTransfer(int id) {
		started.remove(id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int id;
		try {
			id = Integer.parseInt(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			id = 0;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { "AUTH" });
		cursor.addRow(new Object[] { started.contains(id) ? 1 : 0 });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
