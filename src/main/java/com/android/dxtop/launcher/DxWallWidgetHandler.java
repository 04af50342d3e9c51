/*
 * Hosts a widget whose code lives in another installed package and drives it entirely through
 * reflection. Items come from an intent naming the widget class, from a "layout|x|package|title"
 * string, or from the package's drawable resource class. inflate builds the view once through
 * createView, which instantiates the class, checks its reflected key against KeyTools.getKey,
 * reads wall size and position, then calls createDxWidgetView; later inflates reuse and re-parent
 * that cached view. Lifecycle hooks on the view are optional reflected methods, and the Bundle
 * returned on pause is handed back on the next create and then cleared.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.android.dxtop.launcher.tools.KeyTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProviderException;
import java.util.StringTokenizer;

class DxWallWidgetHandler extends Widget {

	DxWallWidgetHandler() {
		itemType = 878787;
	}

	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private static final String ON_WIDGET_CREATE = "onDxWidgetCreate";
	private static final String ON_WIDGET_KEY = "getDxWidgetKey";
	private static final String ON_WIDGET_GET_CONTEXT = "onDxWidgetGetContextItems";
	private static final String ON_WIDGET_CONTEXT_CLICK = "onDxWidgetContextClick";
	private static final String ON_WIDGET_PAUSE = "onDxWidgetPause";
	private static final String ON_WIDGET_DESTROY = "onDxWidgetDestroy";
	private static final String ON_WIDGET_REMOVE = "onDxWidgetRemove";
	private static final Class[] ON_WIDGET_CREATE_PARMS = new Class[] {
			Context.class, long.class, Bundle.class };
	private static final Class[] ON_WIDGET_CONTEXT_CLICK_PARMS = new Class[] { int.class };
	public static final String ACTION_CREATE_DXWALLWIDGET = "com.android.dxtop.launcher.DXWALLWIDGET";

	private static final String ON_WIDGET_POSITION = "getDxWidgetWallPosition";
	private static final String ON_WIDGET_HEIGHT = "getDxWidgetWallHeight";
	private static final String ON_WIDGET_WIDTH = "getDxWidgetWallWidth";

	public static final int DX_WIDGET_ID = -9999;

	/**
	 * Component whose class createView instantiates; null for items built from a title string or
	 * package name, and then createView returns null.
	 */
	Intent widgetIntent;
	/**
	 * Cached widget view, set by inflate and cleared by destroyWidget; every hook except the key
	 * and wall-size getters dereferences it.
	 */
	View widgetView;
	String widgetPackage;
	/**
	 * Wall size and position read from the widget instance in createView; a non-zero width forces
	 * position 0 and wallpaper mode.
	 */
	int wallHeight;
	int wallWidth;
	int wallPosition;

	/**
	 * True when the last inflate built a fresh view, false when it reused the cached one.
	 */
	boolean newWidget = true;
	/**
	 * State saved by dxOnWidgetPause and passed to the next dxOnWidgetCreate, which clears it
	 * after a successful call.
	 */
	Bundle bundle = null;
	boolean oldStyle = true;
	boolean useWidgetWallpaper = false;

	/**
	 * Copies package, intent and flags but not the view, bundle or wall sizes, so the copy builds
	 * its own view on first inflate.
	 */
	DxWallWidgetHandler(DxWallWidgetHandler widget) {
		super(widget);
		itemType = 878787;
		widgetPackage = widget.widgetPackage;
		widgetIntent = widget.widgetIntent;
		newWidget = widget.newWidget;
		oldStyle = widget.oldStyle;
	}

	DxWallWidgetHandler(Launcher launcher, Intent aWidgetIntent,
			CharSequence aTitle) throws Exception {
		itemType = 878787;
		title = aTitle;
		widgetIntent = aWidgetIntent;
		widgetPackage = aWidgetIntent.getComponent().getPackageName();
		buildIcon(launcher);
		customIcon = false;
		filtered = true;
	}

	/**
	 * Reads the static ids dxtop_widget and dxtop_widget_icon from the package's generated
	 * R$drawable class; a missing package, class or field throws to the caller. The icon is
	 * resolved through the widget's own package context because those ids belong to that package.
	 */
	DxWallWidgetHandler(Launcher launcher, String package_name,
			CharSequence aTitle) throws Exception {
		itemType = 878787;
		String resourcePackage = package_name + ".R$drawable";
		Context context = launcher.createPackageContext(package_name,
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		ClassLoader loader = context.getClassLoader();
		Class res = loader.loadClass(resourcePackage);
		int layout = res.getDeclaredField("dxtop_widget").getInt(null);
		int layout_icon = res.getDeclaredField("dxtop_widget_icon").getInt(null);
		widgetPackage = package_name;
		title = aTitle;
		layoutResource = layout;
		context = getWidgetContext(launcher);
		icon = Utilities.createIconThumbnail(context.getResources().getDrawable(
				layout_icon));
		customIcon = false;
		filtered = true;
	}

	/**
	 * Any failure, including the rethrown key mismatch, lands in the outer catch and is logged, so
	 * this method returns null instead of throwing.
	 */
	private View createView(Launcher launcher) throws Throwable {
		View view = null;
		if (widgetIntent != null) {
			try {
				ComponentName component = widgetIntent.getComponent();
				Context context = launcher.createPackageContext(component
						.getPackageName(), Context.CONTEXT_INCLUDE_CODE
						| Context.CONTEXT_IGNORE_SECURITY);
				String classname = widgetIntent.getComponent().getClassName();
				Class clz = context.getClassLoader().loadClass(classname);
				Method method = clz.getMethod("createDxWidgetView", new Class[] {
						Context.class });
				Object instance = null;
				try {
					instance = clz.newInstance();
					long key = KeyTools.getKey(component.getPackageName(),
							component.getClassName());
					// dxOnWidgetKey yields 0 when the widget has no getDxWidgetKey method, so the
					// check then compares the computed key against 0.
					if (key != dxOnWidgetKey(instance))
						throw new ProviderException("Invalid Key");
					wallWidth = dxGetWidgetWidth(instance);
					wallHeight = dxGetWidgetHeight(instance);
					// A width of, say, 480 sets position 0 and skips getDxWidgetWallPosition
					// entirely; only a width of 0 asks the widget for its position.
					if (wallWidth != 0) {// if use wallpaper set the widget
											// top;
						wallPosition = 0;
						useWidgetWallpaper = true;
					} else {
						wallPosition = dxGetWidgetPosition(instance);
					}
					view = (View) method.invoke(instance, new Object[] { context });
				} catch (ProviderException e) {
					Log.i("dxWidget", "error", e);
					throw e;
				} catch (Throwable t) {
					// Reflection wraps exceptions thrown inside the widget, so the cause chain is
					// walked to surface a nested ProviderException; otherwise the outermost
					// throwable is rethrown.
					Throwable cause = t;
					Throwable originalException = t;
					while (cause.getCause() != null) {
						if (cause.getCause() instanceof ProviderException)
							throw (ProviderException) cause.getCause();
						else
							cause = cause.getCause();
					}
					throw originalException;
				}
			} catch (Throwable t) {
				Log.i("dxWidget", "error", t);
			}
		}
		return view;
	}

	private void dxOnWidgetDestroy() {
		try {
			Method method = widgetView.getClass().getMethod(ON_WIDGET_DESTROY,
					EMPTY_CLASS_ARRAY);
			method.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * The bundle is cleared first so a failed or missing pause hook leaves no stale state for the
	 * next create.
	 */
	private void dxOnWidgetPause() {
		try {
			bundle = null;
			Method method = widgetView.getClass().getMethod(ON_WIDGET_PAUSE,
					EMPTY_CLASS_ARRAY);
			bundle = (Bundle) method.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * A null intent gives null; an intent without a component throws inside the try, is logged,
	 * and also gives null.
	 */
	static DxWallWidgetHandler widgetFromIntent(Intent intent) {
		try {
			if (intent != null) {
				final DxWallWidgetHandler ddi = new DxWallWidgetHandler();
				ddi.widgetIntent = intent;
				ddi.widgetPackage = intent.getComponent().getPackageName();
				return ddi;
			}
		} catch (Exception e) {
			Log.w("DxWidget", "Invalid DxWidget desktop item: " + intent);
		}
		return null;
	}

	/**
	 * For "12|x|com.example.w|Clock" the layout id becomes 12, the package com.example.w and the
	 * title Clock. StringTokenizer drops empty tokens, so "12||p|t" counts three tokens and is
	 * rejected; a non-numeric first token is caught and gives null.
	 */
	static DxWallWidgetHandler widgetFromTitle(String parm) {
		try {
			if (parm != null) {
				// layoutResource|<unused>|packageName|title
				final StringTokenizer st = new StringTokenizer(parm, "|");
				final int tokens = st.countTokens();
				if (tokens == 4) {
					final DxWallWidgetHandler ddi = new DxWallWidgetHandler();
					ddi.layoutResource = Integer.valueOf(st.nextToken());
					st.nextToken(); // second token is skipped
					ddi.widgetPackage = st.nextToken();
					ddi.title = st.nextToken();
					return ddi;
				}

			}
		} catch (Exception e) {
			Log.w("DxWidget", "Invalid DxWidget desktop item: " + parm);
		}
		return null;
	}

	/**
	 * Falls back to the default activity icon when the app info lookup fails for any reason.
	 */
	void buildIcon(Launcher launcher) {
		PackageManager pm = launcher.getPackageManager();
		try {
			icon = Launcher.sModel.getAppInfo(launcher, pm, widgetIntent, true).icon;
		} catch (Throwable t) {
			icon = pm.getDefaultActivityIcon();
		}
	}

	void configureWidget() {
		// Every hosted widget view gets the same fixed id, DX_WIDGET_ID.
		widgetView.setId(DX_WIDGET_ID);
		widgetView.setDrawingCacheQuality(Launcher.DRAWING_CACHE_QUALITY);
	}

	/**
	 * Pause runs before destroy so the saved bundle is captured while the view is still live; the
	 * view is then detached and nulled, so the next inflate rebuilds it. Does nothing when no view
	 * exists.
	 */
	void destroyWidget(boolean callOnPause) {
		if (widgetView != null) {
			if (callOnPause)
				dxOnWidgetPause();
			dxOnWidgetDestroy();
			ViewParent parent = widgetView.getParent();
			if (parent != null)
				((ViewGroup) parent).removeView(widgetView);
			widgetView.destroyDrawingCache();
			widgetView.setOnLongClickListener(null);
			widgetView = null;
			Log.i("DxWidget", "Destroyed widget: " + title);
		}
	}

	/**
	 * Reflection failures propagate to createView, whose catch handles them; the Integer result is
	 * unboxed, so a null return throws.
	 */
	int dxGetWidgetHeight(Object dxWidget) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Method method = dxWidget.getClass().getMethod(ON_WIDGET_HEIGHT,
				EMPTY_CLASS_ARRAY);
		return (Integer) method.invoke(dxWidget, EMPTY_OBJECT_ARRAY);
	}

	int dxGetWidgetPosition(Object dxWidget) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Method method = dxWidget.getClass().getMethod(ON_WIDGET_POSITION,
				EMPTY_CLASS_ARRAY);
		return (Integer) method.invoke(dxWidget, EMPTY_OBJECT_ARRAY);
	}

	int dxGetWidgetWidth(Object dxWidget) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Method method = dxWidget.getClass().getMethod(ON_WIDGET_WIDTH,
				EMPTY_CLASS_ARRAY);
		return (Integer) method.invoke(dxWidget, EMPTY_OBJECT_ARRAY);
	}

	/**
	 * Errors from a missing or failing hook are logged, not propagated.
	 */
	void dxOnWidgetContextClick(int item) {
		try {
			Method method = widgetView.getClass().getMethod(
					ON_WIDGET_CONTEXT_CLICK, ON_WIDGET_CONTEXT_CLICK_PARMS);
			method.invoke(widgetView, item);
		} catch (Throwable t) {
			Log.i("DxWidget", "Error running widget context click", t);
		}
	}

	/**
	 * Passes this item's id and any bundle saved on pause; the bundle stays set if the call fails.
	 */
	void dxOnWidgetCreate(Context context) {
		try {
			Method method = widgetView.getClass().getMethod(ON_WIDGET_CREATE,
					ON_WIDGET_CREATE_PARMS);
			method.invoke(widgetView, context, id, bundle);
			bundle = null;
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Returns null when the widget has no context-menu hook or the call fails.
	 */
	String[] dxOnWidgetGetContextMenu() {
		String[] text = null;
		try {
			Method method = widgetView.getClass().getMethod(ON_WIDGET_GET_CONTEXT,
					EMPTY_CLASS_ARRAY);
			text = (String[]) method.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable t) {
			return text;
		}
		return text;
	}

	/**
	 * Returns 0 when the hook is missing or fails, instead of throwing.
	 */
	long dxOnWidgetKey(Object dxWidget) {
		long return_value = 0;
		try {
			Method method = dxWidget.getClass().getMethod(ON_WIDGET_KEY,
					EMPTY_CLASS_ARRAY);
			return_value = (Long) method.invoke(dxWidget, EMPTY_OBJECT_ARRAY);
		} catch (Throwable t) {
			return return_value;
		}
		return return_value;
	}

	void dxOnWidgetRemove() {
		try {
			Method method = widgetView.getClass().getMethod(ON_WIDGET_REMOVE,
					EMPTY_CLASS_ARRAY);
			method.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable t) {
			return;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Another DxWallWidgetHandler is equal exactly when the package matches, overriding the
		// superclass result; other objects keep the superclass answer. hashCode uses the same
		// package string to stay consistent.
		boolean isEqual = super.equals(o);
		if (o instanceof DxWallWidgetHandler) {
			DxWallWidgetHandler dwi = (DxWallWidgetHandler) o;
			isEqual = dwi.widgetPackage.equals(widgetPackage);
		}
		return isEqual;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	Context getWidgetContext(Activity activity) {
		Context context = null;
		try {
			context = activity.createPackageContext(widgetPackage,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context;
	}

	@Override
	public int hashCode() {
		return (widgetPackage.hashCode());
	}

	@Override
	public View inflate(Launcher aLauncher, LayoutInflater inflater,
			ViewGroup workspace) {
		try {
			// First call, or the first after destroyWidget, creates and configures the view.
			if (widgetView == null) {// widget is not created yet, create it;
				newWidget = true;
				widgetView = createView(aLauncher);
				if (widgetView != null)
					configureWidget();
			} else {// widget exists, just retreieve it;
				newWidget = false;
				// A reused view is detached from any parent other than the target workspace (or
				// from any parent when no workspace is given) so the caller can add it.
				ViewParent parent = widgetView.getParent();
				if (workspace == null && parent != null) {
					((ViewGroup) parent).removeView(widgetView);
				} else if (workspace != null && parent != workspace
						&& parent != null) {
					((ViewGroup) parent).removeView(widgetView);
				}
			}
			return widgetView;
		} catch (ProviderException e) {
			throw e;
		} catch (Throwable t) {
			Throwable cause = t;
			Throwable originalException = t;
			while (cause.getCause() != null) {
				if (cause.getCause() instanceof ProviderException)
					throw (ProviderException) cause.getCause();
				else
					cause = cause.getCause();
			}
			Log.w("DxWidget", "Failed to create widget", originalException);
		}
		return null;
	}

	void launchAppInfo(Context context) {
		try {
			// Size info is reported asynchronously to the observer; a failure to start the query
			// shows a toast.
			ItemInfo.PackageStatsObserver statsObserver = new ItemInfo.PackageStatsObserver(
					context, widgetPackage);
			context.getPackageManager().getPackageSizeInfo(widgetPackage,
					statsObserver);
		} catch (Throwable t) {
			Toast.makeText(context, R.string.activity_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	void launchMarketItem(Context context) {
		try {
			// Opens the market page for the widget package, showing a toast if that fails.
			Launcher.openSkuMarketToPackagenameDefaultMarket(context,
					widgetPackage);
		} catch (Throwable t) {
			Toast.makeText(context, R.string.activity_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}
}
