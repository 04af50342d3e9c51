package com.android.dxtop.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.io.ByteArrayOutputStream;

/**
 * An item of the launcher: app, shortcut, folder or widget, with its place on the desktop.
 */
class ItemInfo {
	static final int NO_ID = -1;

	/** The row id in the favorites table, NO_ID until the item is stored. */
	long id = NO_ID;

	/** One of the LauncherSettings.Favorites.ITEM_TYPE_* values. */
	int itemType;

	/** -100 for the desktop and dock, -1 (NO_ID) for the drawers, else the folder's id. */
	long container = NO_ID;

	/** The screen index, or Dockspace.DOCK_SCREEN. */
	int screen = -1;

	int cellX = -1;
	int cellY = -1;
	int spanX = 1;
	int spanY = 1;

	CharSequence title;
	Drawable icon;
	Intent.ShortcutIconResource iconResource;

	/** The icon was chosen by the user and is stored in the database. */
	boolean customIcon;

	/** The icon is already scaled to icon size. */
	boolean filtered;

	ItemInfo() {
	}

	ItemInfo(ItemInfo info) {
		id = info.id;
		itemType = info.itemType;
		container = info.container;
		screen = info.screen;
		cellX = info.cellX;
		cellY = info.cellY;
		spanX = info.spanX;
		spanY = info.spanY;
		title = info.title;
		icon = info.icon;
		iconResource = info.iconResource;
		customIcon = info.customIcon;
		filtered = info.filtered;
	}

	/**
	 * Writes the columns common to all items. A custom bitmap icon is stored as a blob, a resource
	 * icon by name.
	 */
	void onAddToDatabase(ContentValues values) {
		values.put(Favorites.ITEM_TYPE, itemType);
		values.put(Favorites.CONTAINER, container);
		values.put(Favorites.SCREEN, screen);
		values.put(Favorites.CELLX, cellX);
		values.put(Favorites.CELLY, cellY);
		values.put(Favorites.SPANX, spanX);
		values.put(Favorites.SPANY, spanY);
		if (customIcon && icon instanceof BitmapDrawable) {
			values.put(Favorites.ICON_TYPE, Favorites.ICON_TYPE_BITMAP);
			writeBitmap(values, ((BitmapDrawable) icon).getBitmap());
		} else if (iconResource != null) {
			values.put(Favorites.ICON_TYPE, Favorites.ICON_TYPE_RESOURCE);
			values.put(Favorites.ICON_PACKAGE, iconResource.packageName);
			values.put(Favorites.ICON_RESOURCE, iconResource.resourceName);
		}
	}

	/**
	 * Stores the bitmap as PNG in the icon column; a null bitmap leaves the column as it is.
	 */
	static void writeBitmap(ContentValues values, Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put(Favorites.ICON, out.toByteArray());
		}
	}

	boolean isOnDock() {
		return screen == Dockspace.DOCK_SCREEN;
	}

	/** A built-in widget: clock, search, photo frame or recent activity. */
	boolean isWidget() {
		return itemType >= Favorites.ITEM_TYPE_WIDGET_CLOCK
				&& itemType <= Favorites.ITEM_TYPE_WIDGET_RECENT_ACTIVITY;
	}

	boolean isAppWidget() {
		return itemType == Favorites.ITEM_TYPE_APPWIDGET;
	}

	boolean isDxWidget() {
		return itemType == Favorites.ITEM_TYPE_DXWIDGET;
	}

	int getCellX() {
		return cellX;
	}

	int getCellY() {
		return cellY;
	}

	int getSpanX() {
		return spanX;
	}

	int getSpanY() {
		return spanY;
	}

	void setSpanX(int spanX) {
		this.spanX = spanX;
	}

	void setSpanY(int spanY) {
		this.spanY = spanY;
	}

	/** Apps and plugin widgets show their package's info; other items have none. */
	void launchAppInfo(Context context) {
	}

	/** Apps and plugin widgets open their market page; other items have none. */
	void launchMarketItem(Context context) {
	}

	/**
	 * Answers a package-size request by showing the package's info screen, which gives its size.
	 */
	static class PackageStatsObserver extends IPackageStatsObserver.Stub {
		private final Context mContext;
		private final String mPackageName;

		PackageStatsObserver(Context context, String packageName) {
			mContext = context;
			mPackageName = packageName;
		}

		public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
			// May come on a binder thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", mPackageName, null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} catch (Exception e) {
						Log.w("dxTop", "No app info for " + mPackageName, e);
						Toast.makeText(mContext, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
