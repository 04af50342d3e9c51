/*
 * Describes a desktop item whose view is inflated from a layout in another installed package,
 * using a context for that package that includes its code. The first successful inflate caches the
 * view in widgetView, tags it with DX_WIDGET_ID and sizes the item from static fields on the
 * view's class. destroyWidget detaches and drops the cached view. On save the item's values are
 * packed into the title column, and widgetFromTitle unpacks them. Two items are equal when they
 * share a package.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * Represents a widget.
 */
class DxWidget extends Widget {

	/**
	 * Id given to plugin views.
	 */
	public static final int DX_WIDGET_ID = -9999;

	/**
	 * Cached view: both inflate methods return it unchanged while it is non-null, and
	 * destroyWidget clears it so the next inflate builds a new one.
	 */
	View widgetView;
	String widgetPackage;
	CharSequence title;
	int layoutIcon;

	public DxWidget() {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
	}

	/**
	 * widgetView is not copied, so the copy inflates its own view.
	 */
	public DxWidget(DxWidget info) {
		super(info);
		itemType = LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
		widgetPackage = info.widgetPackage;
		title = info.title;
		layoutIcon = info.layoutIcon;
	}

	public void destroyWidget() {
		if (widgetView != null) {
			widgetView.destroyDrawingCache();
			CellLayout parent = (CellLayout) widgetView.getParent();
			if (parent != null)
				parent.removeView(widgetView);
			// Removing the listener and the reference lets the old view be collected.
			widgetView.setOnLongClickListener(null);
			widgetView = null;
		}
	}

	public void configurePlugin(View pluginView) {
		pluginView.setId(DX_WIDGET_ID);

		// Plugin views may declare their span through static fields
		try {
			// getInt(null) means these must be public static int fields. If either is missing, the
			// span keeps its previous values.
			Field fX = pluginView.getClass().getField("dxtopWidgetWidth");
			int w = fX.getInt(null);
			Field fY = pluginView.getClass().getField("dxtopWidgetHeight");
			int h = fY.getInt(null);

			setSpanX(w);
			setSpanY(h);
		} catch (Exception e) {
		}
	}

	public Context getWidgetContext(Activity launcher) {
		Context widgetContext = null;
		try {
			// CONTEXT_INCLUDE_CODE lets the inflater load the plugin's own view classes. A missing
			// package leaves the context null.
			widgetContext = launcher.createPackageContext(widgetPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return widgetContext;
	}

	public View inflate(Launcher launcher, LayoutInflater defaultInflatory, ViewGroup vg, boolean attachToRoot) {
		try {
			if (widgetView == null) {
				Context widgetContext = getWidgetContext(launcher);
				LayoutInflater inflater = LayoutInflater.from(widgetContext);
				widgetView = inflater.inflate(layoutResource, vg, attachToRoot);
				configurePlugin(widgetView);
				Log.i("DxWidget", "Created widget: " + title);
			}
			return widgetView;
		} catch (Exception e) {
			Log.w("DxWidget", "Failed to create widget", e);
			return null;
		}
	}

	@Override
	public View inflate(Launcher launcher, LayoutInflater defaultInflatory, ViewGroup vg) {
		try {
			if (widgetView == null) {
				Context widgetContext = getWidgetContext(launcher);
				LayoutInflater inflater = LayoutInflater.from(widgetContext);
				widgetView = inflater.inflate(layoutResource, vg);
				configurePlugin(widgetView);
				Log.i("DxWidget", "Created widget: " + title);
			}
			return widgetView;
		} catch (Exception e) {
			Log.w("DxWidget", "Failed to create widget", e);
			return null;
		}
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// The title column carries the packed values that widgetFromTitle reads back.
		values.put("title", getStoreValuesInTitle());
	}

	/**
	 * Packs the widget's values into the 'title' field, separated by '|'
	 */
	private String getStoreValuesInTitle() {
		// For example, layoutResource 5, layoutIcon 7, package pkg and title Clock give
		// "5|7|pkg|Clock".
		return new StringBuilder(String.valueOf(layoutResource)).append("|").append(layoutIcon).append("|").append(widgetPackage)
				.append("|").append(title).toString();
	}

	/**
	 * Fill the fields from the 'title' database field, and return a new object. The format should be:
	 * layoutResource|layoutIcon|widgetPackage|title
	 */
	public static DxWidget widgetFromTitle(String packedTitle) {
		if (packedTitle != null) {
			StringTokenizer tok = new StringTokenizer(packedTitle, "|");
			// StringTokenizer skips empty tokens, so an empty part or a '|' inside the title
			// changes the count, and the method returns null.
			if (tok.countTokens() == 4) {
				try {
					DxWidget widget = new DxWidget();
					// A non-numeric token throws here, and the catch below turns that into a null
					// result.
					widget.layoutResource = Integer.valueOf(tok.nextToken());
					widget.layoutIcon = Integer.valueOf(tok.nextToken());
					widget.widgetPackage = tok.nextToken();
					widget.title = tok.nextToken();
					return widget;
				} catch (Exception ex) {
					Log.w("DxWidget", "Invalid DxWidget desktop item: " + packedTitle);
				}
			}
		}

		return null;
	}

	/**
	 * Two DxWidgets are equal when they come from the same package
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DxWidget) {
			DxWidget other = (DxWidget) o;
			// Layout, icon and title are ignored, so two items from one package compare equal.
			return other.widgetPackage.equals(widgetPackage);
		}
		return super.equals(o);
	}

	/**
	 * Implemented, as we overwrote equals
	 */
	@Override
	public int hashCode() {
		// Hashing only the package keeps hashCode consistent with equals.
		return widgetPackage.hashCode();
	}

}
