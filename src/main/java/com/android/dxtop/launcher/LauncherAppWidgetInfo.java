/*
 * A desktop item for a hosted app widget, whose appWidgetId ties the stored row to the widget
 * instance.
 */
package com.android.dxtop.launcher;

import android.content.ComponentName;
import android.content.ContentValues;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

/**
 * An app widget on the desktop, bound to appWidgetId in the launcher's AppWidgetHost.
 */
class LauncherAppWidgetInfo extends ItemInfo {
	int appWidgetId;
	/** The widget's provider, or null when the widget is not bound. */
	ComponentName provider;

	LauncherAppWidgetInfo(int appWidgetId) {
		itemType = Favorites.ITEM_TYPE_APPWIDGET;
		this.appWidgetId = appWidgetId;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		// Base columns first, then the widget id; provider is never stored, LauncherModel looks it
		// up again on each load.
		super.onAddToDatabase(values);
		values.put(Favorites.APPWIDGET_ID, appWidgetId);
	}
}
