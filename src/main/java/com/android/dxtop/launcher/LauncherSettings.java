/*
 * Names the columns and the item and icon type codes of the favorites table, and builds the
 * table's content uri from the provider's authority and table name. Item info classes such as
 * LiveFolderInfo write their rows through these column keys in onAddToDatabase, and readers use
 * the same keys to look the values up.
 */
package com.android.dxtop.launcher;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

/**
 * Columns of the home-screen table kept by LauncherProvider in dxtop.db.
 */
class LauncherSettings {
	/**
	 * Desktop items: apps and shortcuts (also inside folders), folders, live folders and widgets.
	 */
	static final class Favorites implements BaseColumns {
		static final String TITLE = "title";
		/** Intent.toURI() of the item's intent. */
		static final String INTENT = "intent";
		/** -100 for the desktop (and the dock), else the id of the folder holding the item. */
		static final String CONTAINER = "container";
		/** The screen index, or Dockspace.DOCK_SCREEN. */
		static final String SCREEN = "screen";
		static final String CELLX = "cellX";
		static final String CELLY = "cellY";
		static final String SPANX = "spanX";
		static final String SPANY = "spanY";
		/** ItemInfo.itemType */
		static final String ITEM_TYPE = "itemType";
		static final String APPWIDGET_ID = "appWidgetId";
		/** ICON_TYPE_RESOURCE (iconPackage, iconResource) or ICON_TYPE_BITMAP (icon). */
		static final String ICON_TYPE = "iconType";
		static final String ICON_PACKAGE = "iconPackage";
		static final String ICON_RESOURCE = "iconResource";
		/** PNG blob: a custom icon, or a photo frame's photo. */
		static final String ICON = "icon";
		/** A live folder's content uri. */
		static final String URI = "uri";
		static final String DISPLAY_MODE = "displayMode";

		/**
		 * Any other container value is the row id of a folder, so the desktop and the dock share
		 * this one value and are told apart by SCREEN.
		 */
		static final long CONTAINER_DESKTOP = -100;

		/**
		 * Says which icon columns hold the icon: the package and resource name, or the PNG blob.
		 */
		static final int ICON_TYPE_RESOURCE = 0;
		static final int ICON_TYPE_BITMAP = 1;

		/**
		 * The plain item types sit in a small range; the built-in widgets below start at 1000.
		 */
		static final int ITEM_TYPE_APPLICATION = 0;
		static final int ITEM_TYPE_SHORTCUT = 1;
		static final int ITEM_TYPE_USER_FOLDER = 2;
		static final int ITEM_TYPE_LIVE_FOLDER = 3;
		static final int ITEM_TYPE_APPWIDGET = 4;
		/** Built-in widgets (Widget.make*): clock, search, photo frame, recent activity. */
		static final int ITEM_TYPE_WIDGET_CLOCK = 1000;
		static final int ITEM_TYPE_WIDGET_SEARCH = 1001;
		static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;
		static final int ITEM_TYPE_WIDGET_RECENT_ACTIVITY = 1003;
		static final int ITEM_TYPE_DXWIDGET = 88888;

		static Uri getContentUri(Context context) {
			return Uri.parse("content://" + LauncherProvider.getAuthority(context) + "/"
					+ LauncherProvider.TABLE_FAVORITES);
		}

		/**
		 * Adds the row id as the last path segment, so id 5 gives the table uri followed by "/5".
		 */
		static Uri getContentUri(Context context, long id) {
			return ContentUris.withAppendedId(getContentUri(context), id);
		}
	}
}
