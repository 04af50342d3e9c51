package com.android.dxtop.launcher;

import android.content.ContentValues;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

/**
 * A folder on the desktop: a user folder or a live folder.
 */
class FolderInfo extends ItemInfo {
	/** The folder is open on the desktop. */
	boolean opened;

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put(Favorites.TITLE, title != null ? title.toString() : null);
	}
}
