/*
 * Describes the launcher's built-in widgets (clock, photo frame, recent activities, search) as
 * placeable items. The static factories each set an item type, a grid span, a layout resource and
 * a title. The pick methods show a size dialog, and the chosen index is turned into a span and
 * handed back to Launcher. inflate builds the view from layoutResource. A photo set in memory is
 * written out in onAddToDatabase, while getPhoto reads the stored icon blob back by item id.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class Widget extends ItemInfo {
	/**
	 * Null means the search layout has not been chosen yet. The first makeSearch call fixes it,
	 * and nothing here resets it, so every later search widget uses the same layout.
	 */
	static Boolean useOldSearch = null;

	private Bitmap photo;
	int layoutResource;
	
	public Widget() {
		super();
	}
	
	/**
	 * Only layoutResource is copied beyond the base fields, so a copy carries no pending photo to
	 * write.
	 */
	public Widget(Widget info) {
		super(info);
		this.layoutResource = info.layoutResource;
	}
	
	/**
	 * Reads the icon column of the favorites row whose _id equals info.id. It returns null when
	 * the cursor is null, no row matches, or the blob is null. The finally closes the cursor even
	 * if the column lookup throws.
	 */
	static Bitmap getBitmapFromDatabase(Context context, ItemInfo info) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(
				LauncherSettings.Favorites.getContentUri(context),
				new String[] {"icon"},
					"_id=?",
				new String[] {String.valueOf(info.id)}, null);
		
		if (c != null) {
			try {
				int iconIndex = c.getColumnIndexOrThrow("icon");
				// On a fresh cursor moveToNext lands on the first row, so only the first match is
				// decoded.
				if (c.moveToNext()) {
					byte[] icon = c.getBlob(iconIndex);
					if (icon != null) {
						return BitmapFactory.decodeByteArray(icon, 0, icon.length);
					}
				}
			} finally {
				c.close();
			}
		}
		
		return null;
	}

	static Widget makeClock(Integer spanX, Integer spanY) {
		final Widget widget = new Widget();
		widget.itemType = LauncherSettings.Favorites.ITEM_TYPE_WIDGET_CLOCK;
		widget.setSpanX(spanX);
		widget.setSpanY(spanY);
		widget.layoutResource = R.layout.widget_clock;
		widget.title = "Clock";

        Log.i("dxTop", "Created ClockWidget(" + spanX + "," + spanY + ")");

		return widget;
	}

	static Widget makePhotoFrame(Integer spanX, Integer spanY) {
		final Widget widget = new Widget();
		widget.itemType = LauncherSettings.Favorites.ITEM_TYPE_WIDGET_PHOTO_FRAME;
		widget.setSpanX(spanX);
		widget.setSpanY(spanY);
		widget.layoutResource = R.layout.widget_photo_frame;
		widget.title = "Photo Frame";

        Log.i("dxTop", "Created PhotoFrameWidget(" + spanX + "," + spanY + ")");
		
		return widget;
	}
	
	static Widget makeRecentActivity(Integer spanX, Integer spanY) {
		final Widget widget = new Widget();
		widget.itemType = LauncherSettings.Favorites.ITEM_TYPE_WIDGET_RECENT_ACTIVITY;
		widget.setSpanX(spanX);
		widget.setSpanY(spanY);
		widget.layoutResource = R.layout.widget_recent_activity;
		widget.title = "Recent Activities Widget";

        Log.i("dxTop", "Created Recent Activities Widget(" + spanX + "," + spanY + ")");

		return widget;
	}

	/**
	 * The choice needs Launcher.thisInstance to be set. With no theme package the new layout is
	 * used. With a theme lacking a search_floater drawable, the old layout is used.
	 */
	static Widget makeSearch() {
		if (useOldSearch == null) {
			useOldSearch = false;
			if (Launcher.thisInstance.getThemePackage() != null) {
				// we have a theme, is the search floater included?
				useOldSearch = Launcher.thisInstance.getThemeDrawable("search_floater") == null;
			}
		}

		final Widget widget = new Widget();
		widget.itemType = LauncherSettings.Favorites.ITEM_TYPE_WIDGET_SEARCH;
		// The search bar always spans 4 columns by 1 row, whatever the caller wants.
		widget.setSpanX(4);
		widget.setSpanY(1);
		widget.title = "Search";
		widget.layoutResource = useOldSearch ? R.layout.widget_search_old : R.layout.widget_search;
		return widget;
	}
	
	/**
	 * The clicked index picks the size: 0 gives 2x2, 1 gives 4x3, and any other index gives 4x4.
	 * The option list order below must match these branches.
	 */
	static void pickClockSize(final Launcher launcher) {
		AlertDialog.Builder ab = new AlertDialog.Builder(launcher);
		ab.setTitle("What size of clock?");
		ab.setIcon(0);
		ab.setCancelable(true);
		
		// Cancelling only closes the dialog, and no clock is added.
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}			
		};
		
		DialogInterface.OnClickListener select = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					launcher.addClock(2, 2);
				} else if (which == 1) {
					launcher.addClock(4, 3);
				} else {
					launcher.addClock(4, 4);
				}
			}
		};
		
		ArrayList<ContextMenuAdapter.Item> options = new ArrayList<ContextMenuAdapter.Item>();
		options.add(new ContextMenuAdapter.Item("2x2 Clock", null));
		options.add(new ContextMenuAdapter.Item("4x3 Clock", null));
		options.add(new ContextMenuAdapter.Item("4x4 Clock", null));
		ab.setAdapter(new ContextMenuAdapter(launcher, options), select);
		ab.setOnCancelListener(cancel);

		final Dialog dialog = ab.create();
		dialog.show();		
	}
	
	/**
	 * data and cellInfo are captured and forwarded unchanged with the chosen size. Index 0 gives
	 * 2x2, 1 gives 3x3, and anything else gives 4x4.
	 */
	static void pickFrameSize(final Launcher launcher, final Intent data, final CellLayout.CellInfo cellInfo) {
		AlertDialog.Builder ab = new AlertDialog.Builder(launcher);
		ab.setTitle("What size of frame?");
		ab.setIcon(0);
		ab.setCancelable(true);
		
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}			
		};
		
		DialogInterface.OnClickListener select = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					launcher.completeAddPhotoFrame(data, cellInfo, 2, 2);
				} else if (which == 1) {
					launcher.completeAddPhotoFrame(data, cellInfo, 3, 3);
				} else {
					launcher.completeAddPhotoFrame(data, cellInfo, 4, 4);
				}
			}
		};
		
		ArrayList<ContextMenuAdapter.Item> options = new ArrayList<ContextMenuAdapter.Item>();
		options.add(new ContextMenuAdapter.Item("2x2 Frame", null));
		options.add(new ContextMenuAdapter.Item("3x3 Frame", null));
		options.add(new ContextMenuAdapter.Item("4x4 Frame", null));
		ab.setAdapter(new ContextMenuAdapter(launcher, options), select);
		ab.setOnCancelListener(cancel);

		final Dialog dialog = ab.create();
		dialog.show();		
	}
	
	/**
	 * Only two sizes are offered, so an index other than 0 or 1 adds nothing.
	 */
	static void pickRecentActivitySize(final Launcher launcher) {
		AlertDialog.Builder ab = new AlertDialog.Builder(launcher);
		ab.setTitle("What size of recent activity?");
		ab.setIcon(0);
		ab.setCancelable(true);
		
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}			
		};
		
		DialogInterface.OnClickListener select = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					launcher.addRecentActivityWidget(4, 2);
				} else if (which == 1) {
					launcher.addRecentActivityWidget(4, 3);
				}
			}
		};
		
		ArrayList<ContextMenuAdapter.Item> options = new ArrayList<ContextMenuAdapter.Item>();
		options.add(new ContextMenuAdapter.Item("4x2 Widget", null));
		options.add(new ContextMenuAdapter.Item("4x3 Widget", null));
		ab.setAdapter(new ContextMenuAdapter(launcher, options), select);
		ab.setOnCancelListener(cancel);

		final Dialog dialog = ab.create();
		dialog.show();		
	}
	
	/**
	 * This reads the saved row on every call rather than the in-memory photo field, so a photo set
	 * but not yet saved is not returned.
	 */
	public Bitmap getPhoto() {
		return getBitmapFromDatabase(Launcher.thisInstance, this);
	}
	
	/**
	 * attachToRoot is false, so the returned view is not yet in parent, and the caller must add
	 * it.
	 */
	public View inflate(Launcher launcher, LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(layoutResource, parent, false);
	}

	/**
	 * The base class fills its columns first, then the pending photo is written into the same
	 * values.
	 */
	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		writeBitmap(values, photo);
	}

	
	/**
	 * This only holds the bitmap in memory. It reaches the database when onAddToDatabase runs.
	 */
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
