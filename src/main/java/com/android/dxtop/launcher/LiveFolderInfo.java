/*
 * Holds a live folder's provider uri, base intent and display mode. It writes them into its
 * favorites row after the folder columns that FolderInfo writes.
 */
package com.android.dxtop.launcher;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

/**
 * A live folder: the rows of a content provider, each opening baseIntent with its id.
 */
class LiveFolderInfo extends FolderInfo {
	Intent baseIntent;
	Uri uri;
	/** LiveFolders.DISPLAY_MODE_GRID or DISPLAY_MODE_LIST */
	int displayMode;

	/**
	 * Set at construction, so every stored row of this class reads back as a live folder.
	 */
	LiveFolderInfo() {
		itemType = Favorites.ITEM_TYPE_LIVE_FOLDER;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// A missing uri or intent is stored as a null column rather than skipped.
		values.put(Favorites.URI, uri != null ? uri.toString() : null);
		values.put(Favorites.INTENT, baseIntent != null ? baseIntent.toURI() : null);
		values.put(Favorites.DISPLAY_MODE, displayMode);
	}
}
